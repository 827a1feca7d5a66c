package esa.co.za.esa;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import esa.co.za.helpers.SnackbarHelper;
import esa.co.za.models.ESSCategoryOutputModel;
import esa.co.za.models.ESSCategotyModel;
import esa.co.za.models.ESSItemModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Without a "categoryID" extra, lists the ESS categories (new-employee ones first). With one,
 * lists that category's sub-categories and its items, which the options menu filters and sorts.
 */
public class ESSActivity extends AppCompatActivity {

    long categoryID;
    ESSItemAdapter itemAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        categoryID = getIntent().getLongExtra("categoryID", 0);
        setContentView(categoryID == 0 ? R.layout.activity_ess : R.layout.activity_ess_category);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (categoryID != 0) {
            setTitle(getIntent().getCharSequenceExtra("categoryName"));
        }

        final RecyclerView list = findViewById(R.id.ess_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        final RecyclerView subList = findViewById(R.id.ess_sub_list);
        if (subList != null) {
            subList.setLayoutManager(new LinearLayoutManager(this));
        }

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    long me = PreferenceManager.getDefaultSharedPreferences(ESSActivity.this).getLong("employeeID", -1);
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

                    if (categoryID == 0) {
                        HttpURLConnection con = get(String.format(Locale.ENGLISH, "api/ess/categories/%d", me));
                        if (con.getResponseCode() == 401) {
                            logout();
                            return;
                        }
                        BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        ESSCategoryOutputModel output = gson.fromJson(reader, ESSCategoryOutputModel.class);
                        reader.close();

                        final ArrayList<ESSCategotyModel> categories = new ArrayList<ESSCategotyModel>();
                        categories.addAll(output.NewEmployees);
                        categories.addAll(output.OldEmployees);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                list.setAdapter(new ESSCategoryAdapter(categories));
                            }
                        });
                    } else {
                        HttpURLConnection con = get(String.format(Locale.ENGLISH, "api/ess/categories/%d/%d", me, categoryID));
                        if (con.getResponseCode() == 401) {
                            logout();
                            return;
                        }
                        BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        final ArrayList<ESSCategotyModel> subCategories = gson.fromJson(reader, new TypeToken<ArrayList<ESSCategotyModel>>() {
                        }.getType());
                        reader.close();

                        con = get(String.format(Locale.ENGLISH, "api/ess/items/%d/%d", me, categoryID));
                        if (con.getResponseCode() == 401) {
                            logout();
                            return;
                        }
                        reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        final ArrayList<ESSItemModel> items = gson.fromJson(reader, new TypeToken<ArrayList<ESSItemModel>>() {
                        }.getType());
                        reader.close();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                subList.setAdapter(new ESSItemSubAdapter(subCategories));
                                itemAdapter = new ESSItemAdapter(items);
                                list.setAdapter(itemAdapter);
                            }
                        });
                    }
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SnackbarHelper.CreateWarning_Connection(list, ESSActivity.this);
                        }
                    });
                }
            }
        });
    }

    private HttpURLConnection get(String path) throws IOException {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        HttpURLConnection con = (HttpURLConnection) new URL(getString(R.string.api_url) + path).openConnection();
        con.setRequestMethod("GET");
        con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((pref.getLong("employeeID", -1) + ":" + ESAApplication.myContext.getString(R.string.auth_key)).getBytes(), Base64.NO_WRAP));
        return con;
    }

    private void logout() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
        editor.putBoolean("remember", false);
        editor.apply();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(ESSActivity.this);
                builder.setMessage("You are unauthorised! You will be logged out.").setTitle("Authorisation Error").setPositiveButton("OK", null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Intent intent = new Intent(ESAApplication.myContext, LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(intent);
                    }
                });
                builder.show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (categoryID != 0) {
            getMenuInflater().inflate(R.menu.menu_ess, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (itemAdapter != null) {
            if (id == R.id.ess_all) {
                itemAdapter.clearFiler();
            } else if (id == R.id.ess_az) {
                itemAdapter.sortAlphaetical(true);
            } else if (id == R.id.ess_za) {
                itemAdapter.sortAlphaetical(false);
            } else if (id == R.id.ess_image) {
                itemAdapter.filter("Image");
            } else if (id == R.id.ess_video) {
                itemAdapter.filter("Video");
            } else if (id == R.id.ess_audio) {
                itemAdapter.filter("Audio");
            } else if (id == R.id.ess_doc) {
                itemAdapter.filter("Doc");
            }
        }
        return true;
    }
}
