package esa.co.za.esa;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import esa.co.za.helpers.SnackbarHelper;
import esa.co.za.models.ESSCategotyModel;
import esa.co.za.models.MyPointsCategoryModel;
import esa.co.za.models.MyPointsRedeemInputModel;
import esa.co.za.models.MyPointsRedeemOutputModel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Lists ESS categories, with the count of new items in the date line. A category opens
 * ESSActivity; the My Points rows (no category id) open the points history or redeem points.
 */
class ESSCategoryAdapter extends RecyclerView.Adapter<ESSCategoryAdapter.ViewHolder> {

    ArrayList<ESSCategotyModel> model;

    ESSCategoryAdapter(ArrayList<ESSCategotyModel> model) {
        this.model = model;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_ess_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ESSCategotyModel item = model.get(position);

        holder.item = item;
        holder.imgESS.setImageURI(item.iconURL);
        holder.txtName.setText(item.name);
        holder.txtCount.setText(item.NewCount > 0 ? item.NewCount + " new" : "");
    }

    @Override
    public int getItemCount() {
        return model.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        ESSCategotyModel item;

        SimpleDraweeView imgESS;
        TextView txtName;
        TextView txtCount;

        public ViewHolder(LinearLayout v) {

            super(v);

            imgESS = v.findViewById(R.id.img_ess);
            txtName = v.findViewById(R.id.txt_title);
            txtCount = v.findViewById(R.id.txt_date);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (item.contentCategoryID != 0) {
                        Intent i = new Intent(view.getContext(), ESSActivity.class);
                        i.putExtra("categoryID", item.contentCategoryID);
                        i.putExtra("categoryName", txtName.getText());
                        view.getContext().startActivity(i);
                    } else if ("Points History".equals(item.name)) {
                        view.getContext().startActivity(new Intent(view.getContext(), MyPointsHistoryActivity.class));
                    } else if ("Redeem Points".equals(item.name)) {
                        redeem(view);
                    }
                }
            });
        }
    }

    /**
     * Loads the redeemable categories and balance, then asks for a category and a number of
     * points and posts them; the answer (new total, or the server's message) is shown in a dialog.
     */
    static void redeem(final View view) {
        final Activity activity = (Activity) view.getContext();

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);

                    HttpURLConnection con = (HttpURLConnection) new URL(activity.getString(R.string.api_url) + String.format(Locale.ENGLISH, "api/ess/mypoints/redeem/%d", pref.getLong("employeeID", -1))).openConnection();
                    con.setRequestMethod("GET");
                    con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((pref.getLong("employeeID", -1) + ":" + ESAApplication.myContext.getString(R.string.auth_key)).getBytes(), Base64.NO_WRAP));

                    if (con.getResponseCode() == 401) {
                        logout(activity);
                        return;
                    }

                    BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    final MyPointsRedeemInputModel input = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(reader, MyPointsRedeemInputModel.class);
                    reader.close();

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<String> names = new ArrayList<String>();
                            for (MyPointsCategoryModel category : input.categories) {
                                names.add(category.name);
                            }
                            final Spinner spinner = new Spinner(activity);
                            spinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, names));

                            final EditText edtPoints = new EditText(activity);
                            edtPoints.setInputType(InputType.TYPE_CLASS_NUMBER);
                            edtPoints.setHint("Points");

                            LinearLayout container = new LinearLayout(activity);
                            container.setOrientation(LinearLayout.VERTICAL);
                            container.setPadding(50, 0, 50, 0);
                            container.addView(spinner);
                            container.addView(edtPoints);

                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle("Redeem Points")
                                    .setMessage(String.format(Locale.ENGLISH, "%s\nTotal: %d points", input.name, input.total))
                                    .setView(container)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            MyPointsRedeemOutputModel output = new MyPointsRedeemOutputModel();
                                            output.employeeID = PreferenceManager.getDefaultSharedPreferences(activity).getLong("employeeID", -1);
                                            // An empty field is sent as null, so the server's message explains it.
                                            output.points = edtPoints.getText().toString().isEmpty() ? null : Integer.valueOf(edtPoints.getText().toString());
                                            output.systemID = input.categories.get(spinner.getSelectedItemPosition()).systemID;
                                            postRedeem(view, output);
                                        }
                                    })
                                    .setNegativeButton("Cancel", null);
                            builder.show();
                        }
                    });
                } catch (Exception e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SnackbarHelper.CreateWarning_Connection(view, activity);
                        }
                    });
                }
            }
        });
    }

    private static void postRedeem(final View view, final MyPointsRedeemOutputModel output) {
        final Activity activity = (Activity) view.getContext();

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);

                    HttpURLConnection con = (HttpURLConnection) new URL(activity.getString(R.string.api_url) + "api/ess/mypoints/redeem").openConnection();
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Content-Type", "application/json");
                    con.setRequestProperty("Accept", "application/json");
                    con.setRequestProperty("Expect", "100-continue");
                    con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((pref.getLong("employeeID", -1) + ":" + ESAApplication.myContext.getString(R.string.auth_key)).getBytes(), Base64.NO_WRAP));

                    OutputStream os = con.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(new Gson().toJson(output));
                    writer.flush();
                    writer.close();
                    os.close();

                    int code = con.getResponseCode();
                    if (code == 401) {
                        logout(activity);
                        return;
                    }

                    final String message;
                    if (code < 400) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        Long total = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(reader, Long.class);
                        reader.close();
                        message = String.format(Locale.ENGLISH, "Your points have been redeemed. Your new total is %d points.", total);
                    } else {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(con.getErrorStream()));
                        message = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(reader, String.class);
                        reader.close();
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle("Redeem Points").setMessage(message).setPositiveButton("OK", null);
                            builder.show();
                        }
                    });
                } catch (Exception e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SnackbarHelper.CreateWarning_Connection(view, activity);
                        }
                    });
                }
            }
        });
    }

    private static void logout(final Activity activity) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
        editor.putBoolean("remember", false);
        editor.apply();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("You are unauthorised! You will be logged out.").setTitle("Authorisation Error").setPositiveButton("OK", null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Intent intent = new Intent(ESAApplication.myContext, LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        activity.startActivity(intent);
                    }
                });
                builder.show();
            }
        });
    }
}
