/*
 * Shows an idea-submission form that is locked behind a one-time password (OTP) and talks to a web
 * API for everything it shows or sends. On creation the activity opens a blocking OTP dialog, asks
 * the server to send an OTP, and at the same time loads the employee's details and the lists of
 * idea types, sub-types, divisions and shops. Spinner listeners keep the description and
 * instruction text and the shared `selectedShop` field in step with what is chosen. The tick menu
 * item checks the required fields, builds an `IdeaOutputModel` and posts it as JSON, and the
 * activity closes when the server replies true. All four requests run on background threads with
 * the same Basic credentials, and each one sends the user to `LoginActivity` after an alert when
 * the server answers 401.
 */
package esa.co.za.esa;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import esa.co.za.helpers.SnackbarHelper;
import esa.co.za.models.IdeaOutputModel;
import esa.co.za.models.IdeaShopSectionModel;
import esa.co.za.models.IdeaSubTypeModel;
import esa.co.za.models.IdeaTypeModel;
import esa.co.za.models.IdeasInputModel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Every view reference below is bound in `onCreate` and is only read after that, from UI-thread
 * callbacks.
 */
public class IdeasActivity extends AppCompatActivity {

    EditText txtName;
    EditText txtSAP;
    AppCompatRadioButton rdbEmail;
    AppCompatRadioButton rdbCell;
    EditText edtEmail;
    EditText edtCell;
    Spinner spnType;
    Spinner spnSubType;
    EditText edtDescription;
    EditText edtInstruction;
    EditText edtSituation;
    EditText edtSolution;
    EditText edtBenefit;
    Spinner spnDivision;
    Spinner spnShop;
    RadioButton rdbChangePart;
    RadioButton rdbChangeProcess;
    RadioButton rdbChangeHeadCount;
    RadioButton rdbChangeFacility;
    /**
     * Shop section ID sent with a production idea. The division listener sets it to the first
     * shop's ID or to null, the shop listener overwrites it, and `onOptionsItemSelected` reads it
     * only when the selected division is production.
     */
    Long selectedShop = null;

    /**
     * Form rows that are shown only while the production division is selected; the division
     * listener in `populateData` toggles all four together.
     */
    TableRow container1;
    TableRow container2;
    TableRow container3;
    TableRow container4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ideas_management);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        StringBuilder title = new StringBuilder();
        // The title is built from two parts: the word and a one-character "+" that carries the
        // span settings below.
        SpannableString styledString = new SpannableString("Ideas");
        SpannableString superscript_part = new SpannableString("+");
        // Both spans cover the range 0 to 1, which is the whole single-character string.
        superscript_part.setSpan(new SuperscriptSpan(), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        superscript_part.setSpan(new RelativeSizeSpan(0.5f), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        setTitle(title.append(styledString).append(superscript_part));

        // The up arrow reports `android.R.id.home`, which `onOptionsItemSelected` routes to
        // `onBackPressed` and its exit confirmation.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The dialog and its background request use nothing from the fields bound below, so
        // calling it before `findViewById` is fine.
        showOTP();

        txtName = findViewById(R.id.editText8);
        txtSAP = findViewById(R.id.editText7);

        rdbEmail = findViewById(R.id.radioButton);
        rdbCell = findViewById(R.id.radioButton2);

        edtEmail = findViewById(R.id.editText15);
        edtCell = findViewById(R.id.editText16);

        spnType = findViewById(R.id.spinner);
        spnSubType = findViewById(R.id.spinner2);
        edtDescription = findViewById(R.id.editText9);
        edtInstruction = findViewById(R.id.editText10);
        edtSituation = findViewById(R.id.editText11);
        edtSolution = findViewById(R.id.editText12);
        edtBenefit = findViewById(R.id.editText13);

        spnDivision = findViewById(R.id.spinner3);

        spnShop = findViewById(R.id.spinner4);
        rdbChangePart = findViewById(R.id.radioButton5);
        rdbChangeProcess = findViewById(R.id.radioButton4);
        rdbChangeHeadCount = findViewById(R.id.radioButton3);
        rdbChangeFacility = findViewById(R.id.radioButton6);

        container1 = findViewById(R.id.container1);
        container2 = findViewById(R.id.container2);
        container3 = findViewById(R.id.container3);
        container4 = findViewById(R.id.container4);

        // This listener and the next one make email and cell exclusive: checking either one clears
        // the other. The cleared button's own listener then sees `isChecked` as false and does
        // nothing, so the two never call each other in a loop.
        rdbCell.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    rdbEmail.setChecked(false);
                }
            }
        });

        rdbEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    rdbCell.setChecked(false);
                }
            }
        });

        populateData();
    }

    /**
     * Builds the OTP prompt, wires its buttons once the dialog is shown, then asks the server to
     * send the code. Because the dialog can't be cancelled and the Send handler closes it only on
     * a true reply from the server, the user either validates an OTP or leaves through Cancel,
     * which finishes the activity.
     */
    private void showOTP() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // With cancel disabled, the back key and taps outside the dialog can't close it, so the
        // only exits are the two buttons handled in `onShow`.
        builder.setCancelable(false);
        builder.setTitle("Ideas Management").setMessage("Please enter the OTP that was sent.");

        final EditText input = new EditText(this);
        input.setSingleLine();
        input.setHint("OTP");

        FrameLayout container = new FrameLayout(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Layout margins are in pixels, so the input is inset by 50 px on each side inside its
        // `FrameLayout`.
        params.leftMargin = 50;
        params.rightMargin = 50;
        input.setLayoutParams(params);
        container.addView(input);
        builder.setView(container);

        // Passing null listeners here only creates the buttons; their real click handlers are
        // attached in `onShow`. That replaces AlertDialog's default behaviour of closing on any
        // button press, so a wrong OTP leaves the dialog open.
        builder.setPositiveButton("Send", null);
        builder.setNegativeButton("Cancel", null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });

        final AlertDialog otpDialog = builder.create();
        otpDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // The dialog's buttons exist only once it has been shown, which is why they are
                // looked up in this listener and not right after `create`.
                Button positive = otpDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A non-empty entry is checked on a background thread. The empty case is
                        // handled separately below on the UI thread.
                        if (!input.getText().toString().isEmpty()) {
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(IdeasActivity.this);
                                        // `parseInt` throws `NumberFormatException` for text that
                                        // isn't a decimal int, such as "12a4" or a value above
                                        // `Integer.MAX_VALUE`. The catch below reports that as an
                                        // invalid OTP and not as a connection problem.
                                        int OTP = Integer.parseInt(input.getText().toString());
                                        // The employee ID comes from default preferences, with -1
                                        // if it is absent. For example, ID 1234 and OTP 5678 give
                                        // the path "api/ess/ideas/otp/validate/1234/5678".
                                        URL url = new URL(getString(R.string.api_url) + String.format(Locale.ENGLISH, "api/ess/ideas/otp/validate/%d/%d", preferences.getLong("employeeID", -1), OTP));

                                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                        conn.setRequestMethod("GET");
                                        conn.setRequestProperty("Content-Type", "application/json");
                                        conn.setRequestProperty("Accept", "application/json");
                                        conn.setRequestProperty("Expect", "100-continue");
                                        // Basic credentials are the Base64 of
                                        // "employeeID:auth_key". `NO_WRAP` keeps the encoded value
                                        // on one line, which an HTTP header needs. The other three
                                        // requests build the same header.
                                        conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((String.valueOf(preferences.getLong("employeeID", -1)) + ":" + ESAApplication.myContext.getString(R.string.auth_key)).getBytes(), Base64.NO_WRAP));

                                        // `getResponseCode` sends the request. A status of 400 or
                                        // above ends the task after UI feedback: 401 clears the
                                        // stored "remember" flag and shows an alert that opens the
                                        // login screen when dismissed, and any other error status
                                        // shows a connection toast.
                                        int responseCode = conn.getResponseCode();
                                        if (responseCode >= 400) {
                                            if (responseCode == 401) {
                                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                                                editor.putBoolean("remember", false);
                                                editor.apply();

                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(IdeasActivity.this);
                                                        builder.setMessage("You are unauthorised! You will be logged out."). setTitle("Authorisation Error").setPositiveButton("OK", null);
                                                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                            @Override
                                                            public void onDismiss(DialogInterface dialog) {
                                                                Intent cIntent = new Intent(ESAApplication.myContext, LoginActivity.class);
                                                                // The login activity is started with `NEW_TASK` and
                                                                // `CLEAR_TOP`, and `NO_HISTORY` keeps it out of the
                                                                // back stack once the user leaves it.
                                                                cIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                cIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                                startActivity(cIntent);
                                                            }
                                                        });
                                                        builder.show();
                                                    }
                                                });
                                            } else {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(IdeasActivity.this, "Please check your internet connection.", Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                            return;
                                        }

                                        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                                        Gson gson = new Gson();
                                        // The body is read as a single JSON boolean. Any failure
                                        // here, including a body that isn't one, goes to the catch
                                        // below and shows a connection message.
                                        final boolean response = gson.fromJson(br, Boolean.class);
                                        br.close();

                                        // Only a true reply closes the dialog. A false reply keeps
                                        // it open so the user can type the code again.
                                        if (response) {
                                            dialog.dismiss();
                                        }else {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(IdeasActivity.this, "The entered OTP is invalid", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }

                                    } catch (final Exception e) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(IdeasActivity.this, e instanceof NumberFormatException ? "The entered OTP is invalid" : "Please check your internet connection.", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            });
                        }

                        // This runs on the UI thread right after the click, and only for empty
                        // input, so a non-empty entry never gets this toast.
                        if (input.getText().toString().isEmpty()) {
                            Toast.makeText(IdeasActivity.this, "Please enter an OTP", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                Button negative = otpDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancelling the OTP also closes the activity, so the form can't be used
                        // without a validated code.
                        dialog.cancel();
                        finish();
                    }
                });
            }
        });

        // The dialog is shown first, and then the server is asked on a background thread to send
        // the code it will check.
        otpDialog.show();
        requestOTP();
    }

    /**
     * Asks the server to issue an OTP for the stored employee ID. For example, ID 1234 requests
     * "api/ess/ideas/otp/1234/".
     */
    private void requestOTP() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(IdeasActivity.this);
                    URL url = new URL(getString(R.string.api_url) + String.format(Locale.ENGLISH, "api/ess/ideas/otp/%d/", preferences.getLong("employeeID", -1)));

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((String.valueOf(preferences.getLong("employeeID", -1)) + ":" + ESAApplication.myContext.getString(R.string.auth_key)).getBytes(), Base64.NO_WRAP));

                    // Only a 401 gets feedback here, through the same logout alert as the other
                    // requests. Other statuses of 400 or above end the task with no message.
                    int responseCode = conn.getResponseCode();
                    if (responseCode >= 400) {
                        if (responseCode == 401) {
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                            editor.putBoolean("remember", false);
                            editor.apply();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(IdeasActivity.this);
                                    builder.setMessage("You are unauthorised! You will be logged out."). setTitle("Authorisation Error").setPositiveButton("OK", null);
                                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            Intent cIntent = new Intent(ESAApplication.myContext, LoginActivity.class);
                                            cIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            cIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                            startActivity(cIntent);
                                        }
                                    });
                                    builder.show();
                                }
                            });
                        }
                        return;
                    }

                    // The reply is parsed as a JSON boolean inside the try, so a body that doesn't
                    // parse leads to the connection snackbar.
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    Gson gson = new Gson();
                    final boolean response = gson.fromJson(br, Boolean.class);
                    br.close();
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The snackbar helper is given a null view here, while the other calls
                            // in this class pass a view from the layout.
                            SnackbarHelper.CreateWarning_Connection(null, IdeasActivity.this);
                        }
                    });
                }
            }
        });
    }

    /**
     * Fetches the form's starting data for the stored employee, then fills the fields and spinners
     * on the UI thread and attaches the listeners that link them.
     */
    private void populateData() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(IdeasActivity.this);
                    // For example, employee ID 1234 requests "api/ess/ideas/list/1234".
                    URL url = new URL(getString(R.string.api_url) + String.format(Locale.ENGLISH, "api/ess/ideas/list/%d", preferences.getLong("employeeID", -1)));

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((String.valueOf(preferences.getLong("employeeID", -1)) + ":" + ESAApplication.myContext.getString(R.string.auth_key)).getBytes(), Base64.NO_WRAP));

                    int responseCode = conn.getResponseCode();
                    // Error handling matches the OTP check, except that a status other than 401
                    // shows the connection snackbar anchored to `txtName`.
                    if (responseCode >= 400) {
                        if (responseCode == 401) {
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                            editor.putBoolean("remember", false);
                            editor.apply();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(IdeasActivity.this);
                                    builder.setMessage("You are unauthorised! You will be logged out."). setTitle("Authorisation Error").setPositiveButton("OK", null);
                                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            Intent cIntent = new Intent(ESAApplication.myContext, LoginActivity.class);
                                            cIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            cIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                            startActivity(cIntent);
                                        }
                                    });
                                    builder.show();
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    SnackbarHelper.CreateWarning_Connection(txtName, IdeasActivity.this);
                                }
                            });
                        }
                        return;
                    }

                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    // The date format accepts timestamps written as year-month-day, a literal T,
                    // then hours:minutes:seconds, with no time zone or fraction. Any `Date` fields
                    // in the model must arrive in that form.
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                    final IdeasInputModel data = gson.fromJson(br, IdeasInputModel.class);
                    br.close();

                    // Views can only be changed on the UI thread. Exceptions thrown inside this
                    // runnable happen there, outside the try around this task, so the catch below
                    // doesn't see them.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            txtName.setText(data.name);
                            txtSAP.setText(data.SAPNumber.toString());

                            edtEmail.setText(data.email);
                            edtCell.setText(data.cell);

                            // With no email on record, the email option is hidden. The cell
                            // radio's button is tinted transparent and shifted left, so cell is
                            // shown as the only contact channel.
                            if (data.email == null || data.email.isEmpty()) {
                                rdbEmail.setVisibility(View.GONE);
                                edtEmail.setVisibility(View.GONE);
                                rdbCell.setSupportButtonTintList(ColorStateList.valueOf(Color.TRANSPARENT));
                                rdbCell.setPadding(-10, 0, 0, 0);
                            }

                            // Type names are added in the same order as `data.types`, so a spinner
                            // position is also an index into `data.types`.
                            ArrayList<String> typeNameArray = new ArrayList<String>();
                            for(IdeaTypeModel type : data.types){
                                typeNameArray.add(type.name);
                            }
                            ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(IdeasActivity.this, android.R.layout.simple_spinner_item, typeNameArray);
                            typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spnType.setAdapter(typeAdapter);

                            // `subTypes` and `subTypeNamedArray` are parallel lists, so a position
                            // in the sub-type spinner indexes both. The adapter wraps the name
                            // list itself, so clearing and refilling that list and calling
                            // `notifyDataSetChanged` updates the spinner without a new adapter.
                            final ArrayList<IdeaSubTypeModel> subTypes = new ArrayList<IdeaSubTypeModel>();
                            final ArrayList<String> subTypeNamedArray = new ArrayList<String>();
                            final ArrayAdapter<String> subTypeAdapter = new ArrayAdapter<String>(IdeasActivity.this, android.R.layout.simple_spinner_item, subTypeNamedArray);
                            spnType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    // Both lists are cleared before refilling, so a type change
                                    // never leaves sub-types from the previous type behind.
                                    subTypes.clear();
                                    subTypeNamedArray.clear();

                                    IdeaTypeModel selectedType = data.types.get(position);
                                    for (IdeaSubTypeModel mySubType : selectedType.subs) {
                                        subTypes.add(mySubType);
                                        subTypeNamedArray.add(mySubType.name);
                                    }

                                    // A new type's list starts at index 0, so the first sub-type's
                                    // texts are shown. Every type must have at least one sub-type,
                                    // or `get(0)` throws.
                                    edtDescription.setText(subTypes.get(0).descriptions);
                                    edtInstruction.setText(subTypes.get(0).instructions);

                                    subTypeAdapter.notifyDataSetChanged();
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });

                            // The first type is selected so that the form starts on it.
                            spnType.setSelection(0);

                            subTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            // The adapter is the same object the type listener notifies, so later
                            // type changes reach this spinner.
                            spnSubType.setAdapter(subTypeAdapter);
                            spnSubType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    // Picking a sub-type replaces the description and instruction
                                    // texts with that sub-type's own values, using the parallel
                                    // `subTypes` list.
                                    edtDescription.setText(subTypes.get(position).descriptions);
                                    edtInstruction.setText(subTypes.get(position).instructions);
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });
                            // Divisions are plain strings, so the adapter shows them directly, and
                            // spinner positions index `data.divisions`.
                            ArrayAdapter divisionAdapter = new ArrayAdapter(IdeasActivity.this, android.R.layout.simple_spinner_item, data.divisions);
                            divisionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spnDivision.setAdapter(divisionAdapter);
                            spnDivision.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                    // The match ignores case, so "Production" and "PRODUCTION"
                                    // both show the production rows. The submit code uses the same
                                    // test to decide whether to send shop and change-area data.
                                    if (data.divisions.get(position).toLowerCase().equals("production")) {
                                        container1.setVisibility(View.VISIBLE);
                                        container2.setVisibility(View.VISIBLE);
                                        container3.setVisibility(View.VISIBLE);
                                        container4.setVisibility(View.VISIBLE);

                                        // The first shop's ID is stored so a production idea has a
                                        // shop even if the shop spinner is never touched. This
                                        // requires `data.shops` to be non-empty.
                                        selectedShop = data.shops.get(0).shopSectionID;
                                    } else {
                                        // Rows 1 to 3 are made `INVISIBLE`, so they keep their
                                        // space, while row 4 is `GONE` and gives its space up.
                                        // Clearing `selectedShop` stops a previously chosen shop
                                        // from following into another division.
                                        container1.setVisibility(View.INVISIBLE);
                                        container2.setVisibility(View.INVISIBLE);
                                        container3.setVisibility(View.INVISIBLE);
                                        container4.setVisibility(View.GONE);

                                        selectedShop = null;
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });

                            // Shop names follow the order of `data.shops`, so a selected position
                            // maps straight back to its `shopSectionID`.
                            ArrayList<String> shopNames = new ArrayList<String>();
                            for (IdeaShopSectionModel shop : data.shops) {
                                shopNames.add(shop.name);
                            }
                            ArrayAdapter shopAdapter = new ArrayAdapter(IdeasActivity.this, android.R.layout.simple_spinner_item, shopNames);
                            shopAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spnShop.setAdapter(shopAdapter);
                            spnShop.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    selectedShop = data.shops.get(position).shopSectionID;
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SnackbarHelper.CreateWarning_Connection(txtName, IdeasActivity.this);
                        }
                    });
                }
            }
        });
    }

    /**
     * True on API 23 and above, where storage permissions must be requested at run time.
     */
    protected boolean shouldAskPermissions() {
        return (Build.VERSION.SDK_INT > 22);
    }

    @TargetApi(23)
    protected void askPermissions() {
        String[] permissions = {
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"
        };
        int requestCode = 200;
        requestPermissions(permissions, requestCode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu supplies the tick item that `onOptionsItemSelected` treats as submit.
        getMenuInflater().inflate(R.menu.menu_sub, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The item is disabled at once so repeated taps can't send the idea twice. The validation
        // failure path and the network-failure paths other than 401 enable it again, and success
        // finishes the activity.
        item.setEnabled(false);

        if (item.getItemId() == R.id.tick) {
            // The progress dialog can't be cancelled, and every branch below dismisses it before
            // returning control to the user.
            final ProgressDialog mDialog = new ProgressDialog(this);
            mDialog.setMessage("Submitting Idea...");
            mDialog.setCancelable(false);
            mDialog.show();

            boolean bail = false;

            final String situation = edtSituation.getText().toString();
            final String solution = edtSolution.getText().toString();
            final String benefit = edtBenefit.getText().toString();

            // Old error marks are cleared first, so only the fields that fail this time are
            // flagged.
            edtSituation.setError(null);
            edtSolution.setError(null);
            edtBenefit.setError(null);

            if (situation.isEmpty()) {
                edtSituation.setError("Required");
                bail = true;
            }

            if (solution.isEmpty()) {
                edtSolution.setError("Required");
                bail = true;
            }

            if (benefit.isEmpty()) {
                edtBenefit.setError("Required");
                bail = true;
            }

            // The SAP number and the lists come with the form; without them there is nothing to submit.
            if (txtSAP.getText().toString().isEmpty()) {
                txtSAP.setError("Required");
                bail = true;
            }

            // When validation fails, the method returns true to consume the click and leaves the
            // error marks in place for the user to fix.
            if (bail) {
                mDialog.dismiss();
                item.setEnabled(true);
                return true;
            }

            // The spinners' adapters hold strings, so the selected items are cast to `String`.
            String type = (String) spnType.getSelectedItem();
            String subType = (String) spnSubType.getSelectedItem();
            String division = (String) spnDivision.getSelectedItem();
            // The SAP text comes from the server and must parse as a decimal int. This runs on the
            // UI thread outside any try, so a parse failure here is not caught.
            final int SAP = Integer.parseInt(txtSAP.getText().toString());
            final IdeaOutputModel output = new IdeaOutputModel();

            output.AreaAffected = division;
            output.CreatorSAPNum = SAP;
            output.CurrentSituation = situation;
            output.GainedBenefits = benefit;
            output.IdeaSubType = subType;
            output.IdeaType = type;
            output.ProposedSolution = solution;
            // Shop and change area start as null and are filled in only for the production
            // division below.
            output.ShopSectionID = null;
            output.ChangeArea = null;

            // The channel follows whichever contact radio is checked. If neither is checked,
            // `ComChannel` and `ComIdentification` keep the values the model starts with.
            if (rdbEmail.isChecked()) {
                output.ComChannel = "Email";
                output.ComIdentification = edtEmail.getText().toString();
            } else if (rdbCell.isChecked()) {
                output.ComChannel = "Cell";
                output.ComIdentification = edtCell.getText().toString();
            }

            if (division.toLowerCase().equals("production")) {
                output.ShopSectionID = selectedShop;

                // The first checked option wins, tested in the order head count, process, part,
                // facility. If none is checked, `ChangeArea` stays null.
                if (rdbChangeHeadCount.isChecked()) {
                    output.ChangeArea = "Change Head Count";
                } else if (rdbChangeProcess.isChecked()) {
                    output.ChangeArea = "Change Process";
                } else if (rdbChangePart.isChecked()) {
                    output.ChangeArea = "Change Part";
                } else if (rdbChangeFacility.isChecked()) {
                    output.ChangeArea = "Change Facility";
                }
            }

            // The upload runs on a background thread, and each outcome comes back to the UI thread
            // to dismiss the progress dialog.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(IdeasActivity.this);
                        URL url = new URL(getString(R.string.api_url) + "api/ess/ideas/submit");

                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type", "application/json");
                        conn.setRequestProperty("Accept", "application/json");
                        conn.setRequestProperty("Expect", "100-continue");
                        conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((String.valueOf(preferences.getLong("employeeID", -1)) + ":" + ESAApplication.myContext.getString(R.string.auth_key)).getBytes(), Base64.NO_WRAP));

                        // Gson writes the model's public field names as JSON keys, so renaming
                        // those fields changes what the server receives.
                        String json = new Gson().toJson(output);
                        String hash = getSHA256Hash(json);

                        // The body is written as UTF-8 and the streams are closed before
                        // `getResponseCode`, which then reads the server's reply to the posted
                        // body.
                        OutputStream os = conn.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                        writer.write(json);
                        writer.flush();
                        writer.close();
                        os.close();

                        int responseCode = conn.getResponseCode();
                        // Same status handling as the other requests, except that each branch also
                        // dismisses the progress dialog. Only the non-401 branch re-enables the
                        // tick, because a 401 leads to the login screen.
                        if (responseCode >= 400) {
                            if (responseCode == 401) {
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                                editor.putBoolean("remember", false);
                                editor.apply();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mDialog.dismiss();
                                        AlertDialog.Builder builder = new AlertDialog.Builder(IdeasActivity.this);
                                        builder.setMessage("You are unauthorised! You will be logged out."). setTitle("Authorisation Error").setPositiveButton("OK", null);
                                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                Intent cIntent = new Intent(ESAApplication.myContext, LoginActivity.class);
                                                cIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                cIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                startActivity(cIntent);
                                            }
                                        });
                                        builder.show();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mDialog.dismiss();
                                        SnackbarHelper.CreateWarning_Connection(findViewById(R.id.root), IdeasActivity.this);
                                        item.setEnabled(true);
                                    }
                                });
                            }
                            return;
                        }

                        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        Gson gson = new Gson();
                        final boolean response = gson.fromJson(br, Boolean.class);
                        br.close();

                        // A true reply confirms the idea was stored. A false reply is reported
                        // with the connection snackbar and the tick is enabled again so the user
                        // can retry.
                        if (response) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mDialog.dismiss();
                                    // The toast uses the application context because the activity
                                    // finishes right after showing it.
                                    Toast.makeText(getApplicationContext(), "Idea has been received", Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mDialog.dismiss();
                                    SnackbarHelper.CreateWarning_Connection(findViewById(R.id.root), IdeasActivity.this);
                                    item.setEnabled(true);
                                }
                            });
                        }
                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDialog.dismiss();
                                SnackbarHelper.CreateWarning_Connection(findViewById(R.id.root), IdeasActivity.this);
                                item.setEnabled(true);
                            }
                        });
                    }
                }
            });
        } else if (item.getItemId() == android.R.id.home) {
            // The up arrow goes through the same exit confirmation as the back key.
            onBackPressed();
            return true;
        }

        // After the tick branch starts its upload, it also ends here and returns the superclass's
        // result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the lowercase hex SHA-256 of the string's UTF-8 bytes, or null if the digest fails.
     * For example, a 32-byte digest gives 64 hex characters.
     */
    private String getSHA256Hash(String data) {
        String result = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(data.getBytes("UTF-8"));
            return bytesToHex(hash);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private String bytesToHex(byte[] bytes) {
        StringBuffer result = new StringBuffer();
        // Adding 0x100 to the unsigned byte always produces three hex digits, and `substring(1)`
        // drops the leading 1. That gives exactly two digits per byte: 0x0a becomes 266, then
        // "10a", then "0a", and -1 becomes 511, then "1ff", then "ff".
        for (byte byt : bytes) result.append(Integer.toString((byt & 0xff) + 0x100, 16).substring(1));
        return result.toString();
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(IdeasActivity.this);
        builder.setMessage("Are you sure you want to exit before submitting your idea?"). setTitle("Ideas Management").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                IdeasActivity.super.onBackPressed();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }
}
