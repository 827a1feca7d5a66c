/*
 * Shows an employee's points summary and a filterable table of points transactions, both loaded
 * from the remote API on a background thread and drawn on the UI thread. onCreate fetches the
 * summary (name, SAP number, total, expiry), then sets the default date range and asks for the
 * transaction history at once. The range lives in calFrom and calTill, which the date pickers
 * change and View() reads when it builds the POST body. A 401 from either request clears the
 * "remember" preference and sends the user to LoginActivity after a dialog, and any other failure
 * shows a connection snackbar.
 */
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
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import esa.co.za.helpers.SnackbarHelper;
import esa.co.za.models.MyPointsBasicHistoryModel;
import esa.co.za.models.MyPointsHistoryModel;
import esa.co.za.models.MyPointsHistoryOutModel;
import esa.co.za.models.MyPointsTransactionModel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MyPointsHistoryActivity extends AppCompatActivity {

    /**
     * Shared "dd/MM/yyyy" formatter for the range labels and the expiry date; it is only used from
     * the UI thread.
     */
    SimpleDateFormat displayFormatter;

    /**
     * Start and end of the history range, shared by the date-picker callbacks and View();
     * SetupDates gives them their default values before the first request.
     */
    Calendar calFrom;
    Calendar calTill;

    public MyPointsHistoryActivity() {
        super();

        // The fields are built in the constructor, so they already exist when onCreate and its
        // helpers run.
        displayFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

        calFrom = Calendar.getInstance();
        calTill = Calendar.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_points_history);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // populateData runs first but returns at once, because its network work is queued on a
        // background thread; SetupDates must run before any history request because it sets the
        // range that View() reads.
        populateData();
        SetupDates();
    }

    /**
     * Fetches the summary with a GET to the history endpoint keyed by employee ID and fills the
     * header fields.
     */
    private void populateData() {
        // The views are looked up here on the UI thread and captured as finals, so the background
        // runnable can pass them back to runOnUiThread.
        final View view = findViewById(R.id.root);
        final EditText txtName = findViewById(R.id.editText8);
        final EditText txtSAP = findViewById(R.id.editText7);
        final EditText edtTotal = findViewById(R.id.editText15);
        final TextView txtExpiry = findViewById(R.id.textView71);

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MyPointsHistoryActivity.this);
                    // Locale.ENGLISH keeps the %d digits ASCII in the URL whatever the device
                    // locale is; a missing employeeID becomes -1.
                    URL url = new URL(getString(R.string.api_url) + String.format(Locale.ENGLISH, "api/ess/mypoints/history/%d", sharedPrefs.getLong("employeeID", -1)));
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    // Basic auth credentials are the employee ID and the app's auth key joined by
                    // a colon, Base64-encoded with NO_WRAP so the header holds no line break.
                    urlConnection.setRequestProperty ("Authorization", "Basic " + Base64.encodeToString((sharedPrefs.getLong("employeeID", -1) + ":" + ESAApplication.myContext.getString(R.string.auth_key)).getBytes(), Base64.NO_WRAP));

                    int HttpResult = urlConnection.getResponseCode();
                    // Any status of 400 or above takes the error path; only 401 logs the user out,
                    // and every other error just warns about the connection.
                    if (HttpResult >= 400) {
                        if (HttpResult == 401) {
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                            // Clearing "remember" is done before the dialog, so the session is
                            // forgotten even if the dialog never shows.
                            editor.putBoolean("remember", false);
                            editor.apply();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MyPointsHistoryActivity.this);
                                    builder.setMessage("You are unauthorised! You will be logged out.")
                                            .setTitle("Authorisation Error")
                                            .setPositiveButton("OK", null)
                                            .setOnDismissListener(
                                                    new DialogInterface.OnDismissListener() {
                                                        @Override
                                                        public void onDismiss(DialogInterface dialog) {
                                                            Intent intent = new Intent(ESAApplication.myContext, LoginActivity.class);
                                                            // NEW_TASK is needed because the intent is built
                                                            // from the application context; CLEAR_TOP and
                                                            // NO_HISTORY keep the login screen from stacking
                                                            // onto this one.
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                            startActivity(intent);
                                                        }
                                                    }
                                            );
                                    builder.show();
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    SnackbarHelper.CreateWarning_Connection(view, MyPointsHistoryActivity.this);
                                }
                            });
                        }
                    } else {
                        BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                        // The date pattern matches the API's timestamps, without zone or fraction,
                        // so expiry parses into a Date.
                        Gson myGson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                        final MyPointsBasicHistoryModel data = myGson.fromJson(in, MyPointsBasicHistoryModel.class);

                        in.close();

                        // Views may only be changed on the UI thread, so parsed data is handed
                        // over through runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                               txtName.setText(data.name);
                               txtSAP.setText(data.SAPNumber);

                               edtTotal.setText(data.total);

                                // With no expiry the label is blanked; otherwise it shows the date
                                // and the expiring count with two spaces between, for example
                                // "31/05/2024  120".
                                if(data.expiry == null) {
                                   txtExpiry.setText("");
                               } else {
                                   txtExpiry.setText(String.format("%s  %s", displayFormatter.format(data.expiry), data.expirycount));
                               }
                            }
                        });
                    }
                } catch (final Exception ex) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SnackbarHelper.CreateWarning_Connection(view, MyPointsHistoryActivity.this);
                        }
                    });
                }
            }
        });
    }


    /**
     * Sets the default range, wires both labels to date pickers, then loads the history for that
     * range straight away.
     */
    private void SetupDates() {
        final TextView from = findViewById(R.id.textView30);
        final TextView till = findViewById(R.id.textView31);

        Date today = new Date();

        // cal holds the moment this method ran, and both pickers later use it as their latest
        // selectable date.
        final Calendar cal = Calendar.getInstance();
        cal.setTime(today);

        // The end of the range is today at 23:59:59, so the whole current day is included.
        calTill.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
        till.setText(displayFormatter.format(calTill.getTime()));

        // The start is the first day of the current month at midnight, moved back two months. For
        // example, on 15 March the range is 01/01 00:00:00 to 15/03 23:59:59; Calendar rolls the
        // year back when needed, so 10 January gives 01/11 of the previous year.
        calFrom.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1, 0, 0, 0);
        calFrom.add(Calendar.MONTH, -2);
        from.setText(displayFormatter.format(calFrom.getTime()));

        from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog dpd = DatePickerDialog.newInstance(
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                                // set(year, month, day) changes only the date fields, so the
                                // 00:00:00 time chosen in SetupDates is kept for the start.
                                calFrom.set(year, monthOfYear, dayOfMonth);
                                from.setText(displayFormatter.format(calFrom.getTime()));
                            }
                        },
                        calFrom.get(Calendar.YEAR), // Initial year selection
                        calFrom.get(Calendar.MONTH), // Initial month selection
                        calFrom.get(Calendar.DAY_OF_MONTH) // Inital day selection
                );

                // Dates after the day the screen was set up can't be picked.
                dpd.setMaxDate(cal);
                // dismissOnPause closes the picker when the activity pauses instead of leaving it
                // showing over a paused screen.
                dpd.dismissOnPause(true);
                dpd.setAccentColor(getResources().getColor( R.color.darkBlue ));
                dpd.show(getFragmentManager(), "Datepickerdialog");
            }
        });

        till.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog dpd = DatePickerDialog.newInstance(
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                                // The 23:59:59 end-of-day time is kept here too, so the chosen end
                                // day stays fully included.
                                calTill.set(year, monthOfYear, dayOfMonth);
                                till.setText(displayFormatter.format(calTill.getTime()));
                            }
                        },
                        calTill.get(Calendar.YEAR), // Initial year selection
                        calTill.get(Calendar.MONTH), // Initial month selection
                        calTill.get(Calendar.DAY_OF_MONTH) // Inital day selection
                );

                dpd.setMaxDate(cal);
                dpd.dismissOnPause(true);
                dpd.setAccentColor(getResources().getColor( R.color.darkBlue ));
                dpd.show(getFragmentManager(), "Datepickerdialog");
            }
        });

        // Loads the first table at once for the default range, with the button as the view that
        // anchors any snackbar.
        View(findViewById(R.id.button6));
    }

    /**
     * Also the button's click handler. Checks the range, then POSTs employee ID and dates and
     * rebuilds the table from the reply; v is only used as the snackbar anchor.
     */
    public void View(final View v) {
        final EditText edtTotal = findViewById(R.id.editText15);
        final TableLayout table = findViewById(R.id.table);

        // Only an end strictly before the start is refused, so a start and end on the same moment
        // are allowed.
        if(calTill.before(calFrom)) {
            Toast.makeText(MyPointsHistoryActivity.this, "Start date must be before the end date", Toast.LENGTH_LONG).show();
        } else {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MyPointsHistoryActivity.this);
                        URL url = new URL(getString(R.string.api_url) + "api/ess/mypoints/history");

                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                        urlConnection.setRequestMethod("POST");
                        urlConnection.setRequestProperty("Content-Type", "application/json");
                        urlConnection.setRequestProperty("Accept", "application/json");
                        // The Expect header asks the server to confirm with 100 Continue before
                        // the body is sent.
                        urlConnection.setRequestProperty("Expect", "100-continue");
                        urlConnection.setRequestProperty ("Authorization", "Basic " + Base64.encodeToString((sharedPrefs.getLong("employeeID", -1) + ":" + ESAApplication.myContext.getString(R.string.auth_key)).getBytes(), Base64.NO_WRAP));

                        // The request body carries the employee ID (-1 if none is stored) and the
                        // two range bounds, read from the calendars at the moment this runnable
                        // runs.
                        MyPointsHistoryOutModel outModel = new MyPointsHistoryOutModel();
                        outModel.employeeID = sharedPrefs.getLong("employeeID", -1);
                        outModel.from = calFrom.getTime();
                        outModel.till = calTill.getTime();

                        String jsonParam = new Gson().toJson(outModel);

                        // The body has to be written and closed before getResponseCode, which
                        // sends the request and waits for the reply.
                        OutputStream os = urlConnection.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                        writer.write(jsonParam);
                        writer.flush();
                        writer.close();
                        os.close();

                        int HttpResult = urlConnection.getResponseCode();
                        if (HttpResult >= 400) {
                            if (HttpResult == 401) {
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                                editor.putBoolean("remember", false);
                                editor.apply();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(MyPointsHistoryActivity.this);
                                        builder.setMessage("You are unauthorised! You will be logged out.")
                                                .setTitle("Authorisation Error")
                                                .setPositiveButton("OK", null)
                                                .setOnDismissListener(
                                                        new DialogInterface.OnDismissListener() {
                                                            @Override
                                                            public void onDismiss(DialogInterface dialog) {
                                                                Intent intent = new Intent(ESAApplication.myContext, LoginActivity.class);
                                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                                startActivity(intent);
                                                            }
                                                        }
                                                );
                                        builder.show();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SnackbarHelper.CreateWarning_Connection(v, MyPointsHistoryActivity.this);
                                    }
                                });
                            }
                        } else {
                            // On success the reply is parsed with the same timestamp pattern as
                            // the summary request.
                            BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

                            final MyPointsHistoryModel data = gson.fromJson(in, MyPointsHistoryModel.class);

                            in.close();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The current total comes back with the history, so the
                                    // summary field is refreshed by this request too.
                                    edtTotal.setText(data.current);
                                    // Clearing the table first means each new request replaces the
                                    // rows instead of adding to them.
                                    table.removeAllViews();

                                    // Rows are inflated with the table as parent but not attached
                                    // (false), so the layout params fit a TableLayout and addView
                                    // can add each row in order.
                                    TableRow header = (TableRow)getLayoutInflater().inflate(R.layout.cell_mypoints_history_header, table, false);
                                    table.addView(header);

                                    // Transaction dates use a shorter "dd.MM.yy" form than the
                                    // range labels.
                                    SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());

                                    // Each transaction becomes one row: source, date, points
                                    // change, points remaining and redemption date, which is blank
                                    // when the item was never redeemed.
                                    for(final MyPointsTransactionModel item : data.history) {
                                        TableRow tr = (TableRow)getLayoutInflater().inflate(R.layout.cell_mypoints_history, table, false);
                                        ((TextView)tr.findViewById(R.id.txt1)).setText(item.source);
                                        ((TextView)tr.findViewById(R.id.txt2)).setText(fmt.format(item.date));
                                        ((TextView)tr.findViewById(R.id.txt6)).setText(item.pointsDeltaS);
                                        ((TextView)tr.findViewById(R.id.txt4)).setText(item.pointsRemainingS);
                                        ((TextView)tr.findViewById(R.id.txt5)).setText(item.dateRedeemed == null ? "" : fmt.format(item.dateRedeemed));

                                        // The listener captures the loop's final item, so each
                                        // row's icon shows the reason for its own transaction.
                                        tr.findViewById(R.id.img1).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                new AlertDialog.Builder(MyPointsHistoryActivity.this).setMessage(item.reason).setTitle("Reason").setNeutralButton("Close", null).show();
                                            }
                                        });

                                        table.addView(tr);
                                    }

                                    // The footer follows the last row; txt12 shows total and used
                                    // joined with no separator, and txt14 shows the remaining
                                    // points.
                                    TableRow footer = (TableRow)getLayoutInflater().inflate(R.layout.cell_mypoints_history_footer, table, false);
                                    ((TextView)footer.findViewById(R.id.txt12)).setText(String.format(Locale.getDefault(), "%s%s", data.total, data.used));
                                    ((TextView)footer.findViewById(R.id.txt14)).setText(data.remaining);
                                    table.addView(footer);
                                }
                            });
                        }
                    } catch (final Exception ex) {
                        // Any exception during the request or parsing shows the connection
                        // warning, anchored on v.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SnackbarHelper.CreateWarning_Connection(v, MyPointsHistoryActivity.this);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Click handler for the exit button; it shares its back handling with the toolbar's Up button.
     */
    public void Exit(View v) {
        DoExit();
    }

    /**
     * Acts like the back key; returns true so callers can report the event as handled.
     */
    public boolean DoExit() {
        onBackPressed();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The selected item is disabled before it is dispatched, so a second tap is ignored while
        // the screen closes.
        item.setEnabled(false);

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            return DoExit();
        }

        return super.onOptionsItemSelected(item);
    }
}
