/*
 * Lets the user edit an existing event. onCreate wires date, time and image pickers and fills the
 * form from the server in the background; the tick menu item validates the form and posts it back.
 * Three fields carry state between callbacks and threads: the bitmap picked in onActivityResult is
 * read by the save task, and the cover URL stored by the load is evicted from the image cache
 * after a save. From the background tasks, each view change is posted back with runOnUiThread.
 * loadEvent, savePath and saveModel decide how the load runs, where the save goes and what body is
 * sent, so a subclass can reuse the whole form.
 */
package esa.co.za.esa;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import esa.co.za.helpers.BitmapHelper;
import esa.co.za.helpers.SnackbarHelper;
import esa.co.za.models.EventEditModel;
import esa.co.za.models.EventOutputModel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * By default it edits the event whose id arrives in the eventID intent extra, 0 when the extra is
 * absent. A 401 from either the load or the save clears the stored remember flag and opens the
 * login screen once the alert is dismissed.
 */
public class EditEventActivity extends AppCompatActivity {

    /**
     * Shown when the tick is pressed and hidden again if validation or the request fails; on
     * success it stays up while the activity finishes.
     */
    ProgressBar progress;
    /**
     * Set only in onActivityResult when a picture is picked; while it is null the save passes null
     * as the image bytes.
     */
    Bitmap coverImage = null;
    /**
     * Empty until the load succeeds, and possibly null if the response had no URL; after a
     * successful save it is evicted from Fresco's cache.
     */
    String coverURL = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_event);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // requestPermissions is asynchronous, so onCreate carries on without waiting for the
        // user's answer.
        if (shouldAskPermissions()) {
            askPermissions();
        }

        //region Action Bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Enables the Up arrow; its press reaches onOptionsItemSelected like any other menu
            // item.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        //endregion

        //region startActivityForResult Image Picker
        final SimpleDraweeView imgCover = findViewById(R.id.imageView20);
        imgCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_PICK on the external images collection lets a gallery app return the
                // chosen picture; request code 1 is what onActivityResult checks for.
                Intent i = new Intent(
                        Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                i.setType("image/*");
                startActivityForResult(i, 1);
            }
        });
        //endregion

        //region Date & Time Pickers
        progress = findViewById(R.id.progressBar2);
        // Both date labels hold dd/MM/yyyy text, the shape the save parser expects, so any text
        // set on them must keep that form.
        final TextView startDate = findViewById(R.id.textView30);
        final TextView endDate = findViewById(R.id.textView32);
        startDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar now = Calendar.getInstance();
                // The picker opens on today's date. monthOfYear in the callback is zero-based,
                // hence the + 1: a March pick arrives as 2 and is written as 03.
                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                                startDate.setText(String.format(Locale.ENGLISH, "%02d/%02d/%04d", dayOfMonth, monthOfYear + 1, year));
                                // Picking a start date also copies it into the end date, so a
                                // one-day event needs only one pick; the end can still be changed
                                // afterwards.
                                endDate.setText(startDate.getText());
                            }
                        },
                        now.get(Calendar.YEAR), // Initial year selection
                        now.get(Calendar.MONTH), // Initial month selection
                        now.get(Calendar.DAY_OF_MONTH) // Inital day selection
                );
                datePickerDialog.dismissOnPause(true);
                datePickerDialog.setAccentColor(getResources().getColor(R.color.darkBlue));
                // setMinDate(now) blocks days before today, but a loaded event with an earlier
                // date keeps its text until it is re-picked.
                datePickerDialog.setMinDate(now);
                datePickerDialog.show(getFragmentManager(), "Datepickerdialog");
            }
        });
        endDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar now = Calendar.getInstance();
                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                                endDate.setText(String.format(Locale.ENGLISH, "%02d/%02d/%04d", dayOfMonth, monthOfYear + 1, year));
                            }
                        },
                        now.get(Calendar.YEAR), // Initial year selection
                        now.get(Calendar.MONTH), // Initial month selection
                        now.get(Calendar.DAY_OF_MONTH) // Inital day selection
                );
                datePickerDialog.dismissOnPause(true);
                datePickerDialog.setAccentColor(getResources().getColor(R.color.darkBlue));
                // The end picker is limited to today onward, not to the chosen start; whether the
                // end comes after the start is checked only on save.
                datePickerDialog.setMinDate(now);
                datePickerDialog.show(getFragmentManager(), "Datepickerdialog");
            }
        });

        // Time labels hold HH:mm text in 24-hour form, which the last argument true to newInstance
        // asks for; the save appends this text straight after the date text.
        final TextView startTime = findViewById(R.id.textView25);
        final TextView endTime = findViewById(R.id.textView31);
        startTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar now = Calendar.getInstance();
                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                                // %02d keeps hour and minute two digits wide, so hour 9 and minute
                                // 5 become 09:05, the same shape the load writes with HH:mm.
                                startTime.setText(String.format(Locale.ENGLISH, "%02d:%02d", hourOfDay, minute));
                                // Copies the start time into the end time, as the start date
                                // picker does for dates.
                                endTime.setText(startTime.getText());
                            }
                        },
                        now.get(Calendar.HOUR_OF_DAY),
                        now.get(Calendar.MINUTE),
                        true
                );
                timePickerDialog.dismissOnPause(true);
                timePickerDialog.setAccentColor(getResources().getColor(R.color.darkBlue));
                timePickerDialog.show(getFragmentManager(), "Timepickerdialog");
            }
        });
        endTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar now = Calendar.getInstance();
                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                                endTime.setText(String.format(Locale.ENGLISH, "%02d:%02d", hourOfDay, minute));
                            }
                        },
                        now.get(Calendar.HOUR_OF_DAY),
                        now.get(Calendar.MINUTE),
                        true
                );
                timePickerDialog.dismissOnPause(true);
                timePickerDialog.setAccentColor(getResources().getColor(R.color.darkBlue));
                timePickerDialog.show(getFragmentManager(), "Timepickerdialog");
            }
        });
        //endregion

        //region EditTexts Declaration
        final EditText edtTitle = findViewById(R.id.editText4);
        final EditText edtAddress = findViewById(R.id.editText6);
        final EditText edtDescription = findViewById(R.id.editText5);
        //endregion

        //region Populate from ID on API & SharedPreferences
        loadEvent(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(EditEventActivity.this);
                    // Employee id comes from preferences (-1 when missing) and event id from the
                    // intent (0 when missing): employee 7 and event 42 give api_url followed by
                    // api/events/get/7/42.
                    URL url = new URL(getString(R.string.api_url) + String.format(Locale.ENGLISH, "api/events/get/%d/%d", sharedPrefs.getLong("employeeID", -1), getIntent().getLongExtra("eventID", 0)));
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("GET");
                    // Basic authorization over employeeID:auth_key, base64 encoded with NO_WRAP so
                    // no line break ends up in the header value.
                    con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((sharedPrefs.getLong("employeeID", -1) + ":" + ESAApplication.myContext.getString(R.string.auth_key)).getBytes(), Base64.NO_WRAP));

                    // A 401 means the server rejected the credentials. The stored remember flag is
                    // cleared and the form is left unfilled.
                    if (con.getResponseCode() == 401) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                        editor.putBoolean("remember", false);
                        editor.apply();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder;
                                builder = new AlertDialog.Builder(EditEventActivity.this);
                                builder.setMessage("You are unauthorised! You will be logged out.")
                                        .setTitle("Authorisation Error")
                                        .setPositiveButton("OK", null)
                                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            public void onDismiss(DialogInterface dialog) {
                                                Intent i = new Intent(ESAApplication.myContext, LoginActivity.class);
                                                // NO_HISTORY keeps the login screen off the back
                                                // stack once the user leaves it.
                                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                EditEventActivity.this.startActivity(i);
                                            }
                                        });
                                builder.show();
                            }
                        });
                        // Returning here skips reading the body. For a 401, getInputStream would
                        // throw, and the catch below would add a connection warning on top of the
                        // alert.
                        return;
                    }

                    BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    final EventOutputModel.EventModel output;
                    // The endpoint answers with a JSON array. The TypeToken keeps the element type
                    // at run time, so Gson builds EventModel objects rather than maps.
                    Type listType = new TypeToken<ArrayList<EventOutputModel.EventModel>>() {
                    }.getType();
                    // This pattern has to match the server's date text; a mismatch makes fromJson
                    // throw, and the form ends in the connection warning.
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                    ArrayList<EventOutputModel.EventModel> outputs = gson.fromJson(in, listType);
                    // Only the first element is used. An empty array throws here, and a null
                    // result throws on this line as well; both land in the catch.
                    output = outputs.get(0);
                    in.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // coverURL is stored so that a later successful save can evict this
                            // URL from the image cache.
                            coverURL = output.url;
                            imgCover.setImageURI(output.url);
                            edtTitle.setText(output.title);
                            edtAddress.setText(output.address);
                            edtDescription.setText(output.description);
                            // These patterns match what the pickers write and what the save
                            // parses, so a loaded event can be saved unchanged.
                            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                            SimpleDateFormat stf = new SimpleDateFormat("HH:mm", Locale.US);
                            startDate.setText(sdf.format(output.dateFrom));
                            startTime.setText(stf.format(output.dateFrom));
                            endDate.setText(sdf.format(output.dateTill));
                            endTime.setText(stf.format(output.dateTill));
                        }
                    });
                } catch (Exception ex) {
                    // Any failure here, whether network, parsing or an empty list, ends in the
                    // same connection warning, anchored on the cover view.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SnackbarHelper.CreateWarning_Connection(imgCover, EditEventActivity.this);
                        }
                    });
                }
            }
        });
        //endregion
    }

    //region Load and save hooks (CreateEventActivity overrides them)
    /**
     * Runs the load of the existing event in the background.
     */
    protected void loadEvent(Runnable load) {
        // AsyncTask.execute runs the Runnable on AsyncTask's shared serial executor, so it waits
        // behind any other AsyncTask work in the process.
        AsyncTask.execute(load);
    }

    /**
     * The save task appends this path to api_url for its POST.
     */
    protected String savePath() {
        return "api/events/edit";
    }

    /**
     * Builds the save body. The eventID from the intent (0 when absent) picks the event to update.
     * The four null arguments are dropped from the JSON because a default Gson leaves out null
     * fields.
     */
    protected Object saveModel(long employeeID, String title, String description, Date dateFrom, Date dateTill, String address, byte[] image) {
        return new EventEditModel(getIntent().getLongExtra("eventID", 0), employeeID, title, description, dateFrom, dateTill, address, null, null, null, null, image);
    }
    //endregion

    //region Android 6+ Permissions
    protected boolean shouldAskPermissions() {
        // SDK above 22 means API 23 or later, where storage permissions must be granted at run
        // time.
        return (android.os.Build.VERSION.SDK_INT > 22);
    }

    @TargetApi(23)
    protected void askPermissions() {
        String[] permissions = {
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"
        };
        // Request code 200 identifies this permission request to any result callback.
        int REQUEST_CODE = 200;
        requestPermissions(permissions, REQUEST_CODE);
    }
    //endregion

    //region MenuBar Overrides
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sub, menu);
        // Returning true makes the inflated menu, including the tick, visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Disabling the item first stops a second tap from starting another save while one runs;
        // it is re-enabled on the validation-failure and exception paths.
        item.setEnabled(false);
        //noinspection SimplifiableIfStatement
        if (item.getItemId() == R.id.tick) {
            progress.setVisibility(View.VISIBLE);

            //region Validation
            boolean isValidated = true;
            final String postTitle = ((EditText) findViewById(R.id.editText4)).getText().toString();
            final Date postStart;
            final Date postEnd;
            final String postAddress = ((EditText) findViewById(R.id.editText6)).getText().toString();
            final String postDescription = ((EditText) findViewById(R.id.editText5)).getText().toString();

            // Date and time text are concatenated before parsing, so the pattern joins dd/MM/yyyy
            // and HH:mm with no separator: a start time of 09:30 is read straight after the four
            // year digits.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyyHH:mm", Locale.US);
            Date tmpStart = null;
            Date tmpEnd = null;
            try {
                // Text that does not fit the pattern leaves the value null instead of throwing,
                // and the checks below decide what that means.
                tmpStart = sdf.parse(((TextView) findViewById(R.id.textView30)).getText().toString() + ((TextView) findViewById(R.id.textView25)).getText().toString());
            } catch (ParseException ignored) {
            }
            try {
                tmpEnd = sdf.parse(((TextView) findViewById(R.id.textView32)).getText().toString() + ((TextView) findViewById(R.id.textView31)).getText().toString());
            } catch (ParseException ignored) {
            }
            postStart = tmpStart;
            postEnd = tmpEnd;
            // A start after the end fails, with the error set on the start date label; equal times
            // pass. A missing start is an error, while a valid start with an unparsable end passes
            // with a null end.
            if (postStart != null && postEnd != null) {
                if (postStart.getTime() > postEnd.getTime()) {
                    isValidated = false;
                    ((TextView) findViewById(R.id.textView30)).setError("Start date must be before end date");
                }
            } else if (postStart == null) {
                isValidated = false;
                ((TextView) findViewById(R.id.textView30)).setError("Start date is required");
            }

            // The title is the only text field that is required; address and description may be
            // empty.
            if (postTitle.isEmpty()) {
                isValidated = false;
                ((EditText) findViewById(R.id.editText4)).setError("Title is required");
            }

            //endregion isValidated

            if (isValidated) {
                // A modal, non-cancelable dialog keeps the form from being left mid-request; it is
                // dismissed on success, on failure and on a 401.
                final ProgressDialog mDialog = new ProgressDialog(this);
                mDialog.setMessage("Creating Event...");
                mDialog.setCancelable(false);
                mDialog.show();

                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(EditEventActivity.this);
                            // savePath() lets the same task post to another endpoint without any
                            // change here.
                            URL url = new URL(getString(R.string.api_url) + savePath());
                            HttpURLConnection con = (HttpURLConnection) url.openConnection();

                            con.setRequestMethod("POST");
                            con.setRequestProperty("Content-Type", "application/json");
                            con.setRequestProperty("Accept", "application/json");
                            // Expect: 100-continue asks the server to accept the headers before
                            // the body is sent.
                            con.setRequestProperty("Expect", "100-continue");
                            con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((sharedPrefs.getLong("employeeID", -1) + ":" + ESAApplication.myContext.getString(R.string.auth_key)).getBytes(), Base64.NO_WRAP));

                            byte[] image = null;
                            // Only a newly picked bitmap is sent, compressed to JPEG at quality
                            // 50; otherwise image stays null.
                            if (coverImage != null) {
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                coverImage.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                                image = stream.toByteArray();
                            }
                            // postStart, postEnd and the strings were captured as finals above
                            // because this Runnable reads them after onOptionsItemSelected has
                            // returned.
                            Object eventInput = saveModel(sharedPrefs.getLong("employeeID", -1), postTitle, postDescription, postStart, postEnd, postAddress, image);
                            String jsonString = new Gson().toJson(eventInput);

                            OutputStream os = con.getOutputStream();
                            // The JSON is written as UTF-8; getResponseCode below then waits for
                            // the server's reply.
                            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                            writer.write(jsonString);
                            writer.flush();
                            writer.close();
                            os.close();

                            // Same 401 handling as in the load, but the progress UI must also be
                            // cleared so the alert is not left under the dialog.
                            if (con.getResponseCode() == 401) {
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                                editor.putBoolean("remember", false);
                                editor.apply();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Hides the spinner and dismisses the blocking dialog
                                        // before the alert is shown.
                                        progress.setVisibility(View.GONE);
                                        mDialog.dismiss();
                                        AlertDialog.Builder builder;
                                        builder = new AlertDialog.Builder(EditEventActivity.this);
                                        builder.setMessage("You are unauthorised! You will be logged out.")
                                                .setTitle("Authorisation Error")
                                                .setPositiveButton("OK", null)
                                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                    public void onDismiss(DialogInterface dialog) {
                                                        Intent i = new Intent(ESAApplication.myContext, LoginActivity.class);
                                                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                        EditEventActivity.this.startActivity(i);
                                                    }
                                                });
                                        builder.show();
                                    }
                                });
                                return;
                            }

                            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                            // The returned boolean says whether the event was saved; false goes to
                            // the catch below, as a failed request does.
                            if (!Boolean.TRUE.equals(new Gson().fromJson(in, Boolean.class)))
                                throw new Exception("The event was not saved");

                            in.close();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mDialog.dismiss();
                                    // The snackbar is anchored to the layout's root view, since
                                    // the activity finishes right after.
                                    Snackbar snackbar = Snackbar.make(findViewById(R.id.root), "Event has been created", Snackbar.LENGTH_LONG);
                                    View sbView = snackbar.getView();

                                    // Evicting the old cover URL means the next request for it is
                                    // fetched again, so a replaced cover is not served from
                                    // Fresco's cache.
                                    if (coverURL != null)
                                        Fresco.getImagePipeline().evictFromCache(Uri.parse(coverURL));

                                    sbView.setBackgroundColor(ContextCompat.getColor(EditEventActivity.this, R.color.cardview_light_background));
                                    TextView textView = sbView.findViewById(R.id.snackbar_text);
                                    textView.setTextColor(EditEventActivity.this.getResources().getColor(R.color.black));
                                    snackbar.setAction("Action", null).show();
                                    snackbar.show();

                                    // Reports RESULT_OK with no data to the starting activity,
                                    // then closes the form.
                                    EditEventActivity.this.setResult(RESULT_OK, null);
                                    EditEventActivity.this.finish();
                                }
                            });
                        } catch (Exception ex) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Failure keeps the form and its input, hides the progress UI
                                    // and re-enables the tick so the user can retry.
                                    progress.setVisibility(View.GONE);
                                    mDialog.dismiss();
                                    SnackbarHelper.CreateWarning_Connection(findViewById(R.id.root), EditEventActivity.this);
                                    item.setEnabled(true);
                                }
                            });
                        }
                    }
                });
            } else {
                // Validation failed: the error messages are already set on the fields, so only the
                // spinner and the tick need resetting.
                progress.setVisibility(View.GONE);
                item.setEnabled(true);
            }
        }
        return super.onOptionsItemSelected(item);
    }
    //endregion

    //region StartActivityForResult Image Picker
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the picker started from the cover view; a cancelled pick or a
        // missing Intent is ignored.
        if (requestCode == 1 && resultCode == RESULT_OK && null != data) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            // The DATA column gives a file path for the picked image. A null cursor, or one with no
            // row, no such column or no path, means nothing is changed.
            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                cursor.close();
                if (picturePath != null) {
                    // Decodes from the file path with 350 by 350 passed as the requested size. The
                    // bitmap is kept in coverImage for the next save and shown at once in the
                    // cover view.
                    coverImage = BitmapHelper.decodeSampledBitmapFromResource(picturePath, 350, 350);

                    ImageView imgCover = findViewById(R.id.imageView20);
                    imgCover.setImageBitmap(coverImage);
                }
            }
        }
    }
    //endregion
}
