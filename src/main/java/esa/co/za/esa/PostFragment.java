/*
 * Lets the user compose a post from text, one picture (gallery pick or camera thumbnail), a device
 * location fix and tagged people, then sends it as JSON to the API and resets the form. onCreate
 * starts a background GET that fills myTagList, a map of names to ids, which the tag menu later
 * reads on the UI thread. onCreateView wires the attach, location, tag and send controls; these
 * share the draft state in pictureBitmap, locations and taggedPeople, which every terminal send
 * path except the 401 path clears again. The host activity must implement
 * OnFragmentInteractionListener, and setGroupID and setEventID should be called before sending so
 * those ids go into the post body.
 */
package esa.co.za.esa;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import esa.co.za.helpers.BitmapHelper;
import esa.co.za.helpers.HttpURLConnectionHelper;
import esa.co.za.helpers.SnackbarHelper;
import esa.co.za.models.PostModels;
import esa.co.za.models.PostOutputModel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Fragment holding one draft post; its fields are read and written both by UI-thread listeners and
 * by the background runnables started in onCreate and by the send button.
 */
public class PostFragment extends Fragment {
    /**
     * Maps each display name to its id; stays null until the onCreate fetch parses a successful
     * response, so a failed or unfinished fetch leaves the tag menu empty and unshown.
     */
    HashMap<String,Long> myTagList;

    /**
     * Bound in onCreateView; imgAttach is also looked up again in onActivityResult before the
     * picked image is shown.
     */
    TextView txtDescription;
    TextView txtLocation;
    TextView txtTagNames;
    ImageView btnSend;
    ImageView imgAttach;

    /**
     * Boxed Long so they remain null when the host never calls the setters; they are passed as
     * they are into PostModels.
     */
    Long groupID;
    Long eventID;

    /**
     * onActivityResult sets one of these and nulls the other, so a new picture replaces a chosen
     * video and vice versa.
     */
    String videoPath;
    Bitmap pictureBitmap;

    /**
     * Every fix delivered by the single-update listeners is appended here; sending uses only the
     * element at index 0.
     */
    ArrayList<Location> locations;
    /**
     * Ids picked from the tag menu; the contains check there keeps each id at most once.
     */
    ArrayList<Long> taggedPeople;

    /**
     * MapView requires its lifecycle to be forwarded: onCreate in onCreateView, plus onResume and
     * onDestroy below.
     */
    MapView mapLocation;

    /**
     * Action of the broadcast sent after a successful post; the "model" extra holds the server's
     * PostOutputModel as JSON.
     */
    public static String POST = "BROADCAST_POST";

    /**
     * Resolved in onCreate before onCreateView uses them; grey marks the idle location button and
     * blue is applied once it is tapped.
     */
    private ColorStateList DARK_BLUE;
    private ColorStateList LIGHT_GREY_TEXT_2;

    public PostFragment() {}

    /**
     * Runs before onCreateView, so the tag fetch starts as early as possible and the tints exist
     * when the view is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runtime permission requests only exist from API 23, which is what shouldAskPermissions
        // tests for.
        if (shouldAskPermissions()) { askPermissions(); }

        DARK_BLUE = ColorStateList.valueOf(getResources().getColor(R.color.darkBlue));
        LIGHT_GREY_TEXT_2 = ColorStateList.valueOf(getResources().getColor(R.color.lightGreyText2));

        // Network calls cannot run on the main thread, so the fetch runs on AsyncTask's background
        // executor and hands UI work back through a main-looper Handler.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Falls back to -1 when no employeeID has been saved; that value is still
                    // placed in the URL and the credential.
                    long userID = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).getLong("employeeID", -1);
                    // Locale.ENGLISH keeps the digits ASCII whatever the device locale; for userID
                    // 42 the path ends in "api/posts/gettagnames/42".
                    URL url = new URL(ESAApplication.myContext.getString(R.string.api_url) + String.format(Locale.ENGLISH,"api/posts/gettagnames/%1d", userID));
                    HttpURLConnection connection = HttpURLConnectionHelper.CreateConnection(url, "GET");
                    // Basic credential is "userID:auth_key" Base64-encoded; NO_WRAP stops the
                    // encoder adding a line break, which would corrupt the header value.
                    String userPass = userID + ":" + ESAApplication.myContext.getString(R.string.auth_key);
                    String basicAuth = "Basic " + Base64.encodeToString(userPass.getBytes(), Base64.NO_WRAP);
                    connection.setRequestProperty("Authorization", basicAuth);

                    // Dialogs and snackbars must be created on the main thread, so UI work is
                    // posted through this Handler.
                    Handler h = new Handler(ESAApplication.myContext.getMainLooper());

                    // Any 4xx or 5xx status skips parsing; only 401 gets further handling, so
                    // other errors leave myTagList as it was.
                    if (connection.getResponseCode() >= 400) {
                        if (connection.getResponseCode() == 401) {
                            // apply() writes asynchronously; the flag is cleared before the dialog
                            // is posted, so it is stored even if the user never dismisses the
                            // dialog.
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                            editor.putBoolean("remember", false);
                            editor.apply();

                            h.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Built on the main thread because AlertDialog needs the
                                    // activity context and a looper.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setMessage("You are unauthorised! You will be logged out.").setTitle("Authorisation Error").setPositiveButton("OK", null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            // Runs when the dialog closes by any means; CLEAR_TOP
                                            // with NEW_TASK brings up LoginActivity from the
                                            // application context, and NO_HISTORY keeps it off the
                                            // back stack once the user leaves it.
                                            Intent intent = new Intent(ESAApplication.myContext, LoginActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                            startActivity(intent);
                                        }
                                    });
                                    builder.show();
                                }
                            });
                        }
                    } else {
                        // The body is a JSON object of name to id; the TypeToken carries the
                        // generic HashMap<String,Long> type to Gson, which a plain class literal
                        // cannot express.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        Type listType = new TypeToken<HashMap<String,Long>>(){}.getType();
                        // Assigned on the background thread and read later by the tag menu on the
                        // UI thread.
                        myTagList = new Gson().fromJson(reader, listType);
                        reader.close();
                    }
                } catch(Exception e) {
                    // Covers connection and parse failures alike; the snackbar is skipped when
                    // getView is null, before the view exists or after it is destroyed.
                    new Handler(ESAApplication.myContext.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            View v = getView();
                            if (v != null) { SnackbarHelper.CreateWarning_Connection(v, ESAApplication.myContext); }
                        }
                    });
                }
            }
        });
    }

    /**
     * Request codes match the attach menu: 1 is a gallery picture, 2 a video, 3 a camera capture.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) { //picture
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri selectedPictureUri = data.getData();
                // The MediaStore DATA column holds the file path of the picked item, which the
                // bitmap decoder takes instead of the content Uri.
                String[] filePathColumn = { MediaStore.Images.Media.DATA };

                // Remains "" when the resolver returns no cursor.
                String picturePath = "";

                Cursor cursor = getActivity().getContentResolver().query(
                        selectedPictureUri, filePathColumn, null, null, null);
                if (cursor != null) {
                    // The picked Uri addresses a single item, so the first row is the one wanted.
                    cursor.moveToFirst();

                    picturePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                    cursor.close();
                }

                // Reading the picked file by path needs storage permission on API 23 and later, so
                // it is requested again here.
                if (shouldAskPermissions()) { askPermissions(); }

                View v = getView();
                if (v != null) {
                    imgAttach = v.findViewById(R.id.imageView27);
                    // 512 by 512 is the size requested from the decoder for the preview and for
                    // the JPEG later sent.
                    pictureBitmap = BitmapHelper.decodeSampledBitmapFromResource(picturePath, 512, 512);

                    imgAttach.setImageBitmap(pictureBitmap);
                    imgAttach.setVisibility(View.VISIBLE);
                }

                // A picture replaces any earlier video choice.
                videoPath = null;
            }
        } else if (requestCode == 2) { //video
            Uri selectedVideoUri = data.getData();

            // The same DATA column name is used for the video Uri.
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            Cursor cursor = getActivity().getContentResolver().query(
                    selectedVideoUri, filePathColumn, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();

                videoPath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                cursor.close();
            }

            if (shouldAskPermissions()) { askPermissions(); }

            // A video replaces any earlier picture, so nothing is shown in the preview.
            pictureBitmap = null;
        } else if (requestCode == 3) { //camera
            if (resultCode == Activity.RESULT_OK && data != null) {
                View v = getView();
                if (v != null) {
                    imgAttach = v.findViewById(R.id.imageView27);
                    Bundle extras = data.getExtras();
                    // Without an output Uri the camera returns only a small thumbnail Bitmap under
                    // the "data" extra, and that thumbnail is what gets posted.
                    pictureBitmap = (Bitmap) extras.get("data");

                    imgAttach.setImageBitmap(pictureBitmap);
                    imgAttach.setVisibility(View.VISIBLE);
                }

                // As with a gallery pick, a camera picture clears any chosen video.
                videoPath = null;
            }
        }
    }

    /**
     * True from API 23, Marshmallow, the first level after LOLLIPOP_MR1 with runtime permissions.
     */
    protected boolean shouldAskPermissions() {
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    /**
     * Requested through the Fragment, so the result is routed back to this fragment with code 200.
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected void askPermissions() {
        String[] permissions = {
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"
        };
        int requestCode = 200;
        requestPermissions(permissions, requestCode);
    }

    /**
     * Called from the map callbacks when neither location permission is held; results come back to
     * this fragment with code 300.
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected void askMapPermissions() {
        String[] permissions = {
                "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION"
        };
        int requestCode = 300;
        requestPermissions(permissions, requestCode);
    }

    /**
     * Builds a fresh view each time, so locations and taggedPeople are new empty lists after each
     * recreation while the other fields keep their values.
     */
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_post, container, false);

        // v.post runs on the main thread once the view is attached; it copies whatever myTagList
        // holds at that moment into HomeActivity, which is null if the onCreate fetch has not
        // finished.
        v.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() instanceof HomeActivity) {
                    ((HomeActivity) getActivity()).myTagList = myTagList;
                }
            }
        });

        final FloatingActionButton btnAttach = v.findViewById(R.id.btnAttach);
        TextView txtAttach = v.findViewById(R.id.txtAttach);
        imgAttach = v.findViewById(R.id.imageView27);

        // One listener is shared by the button and its label so either opens the same menu.
        View.OnClickListener attachClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(getActivity(), btnAttach);
                Menu menu = popup.getMenu();

                // Menu item ids differ from request codes: item 1 starts the camera with code 3,
                // item 2 the gallery with code 1.
                menu.add(Menu.NONE, 1, 1, "Camera");
                menu.add(Menu.NONE, 2, 2, "Image");

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case 1: //camera
                                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // The result arrives in onActivityResult with requestCode 3.
                                startActivityForResult(cameraIntent, 3);
                                break;
                            case 2: //image
                                // Opens the external images collection; the result comes back with
                                // requestCode 1.
                                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                photoPickerIntent.setType("image/*");
                                startActivityForResult(photoPickerIntent, 1);
                                break;
                            case 3: //video
                                Intent videoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                videoPickerIntent.setType("video/*");
                                startActivityForResult(videoPickerIntent, 2);
                                break;
                        }
                        // Returning true marks the click as handled for every item id.
                        return true;
                    }
                });

                popup.show();
            }
        };

        btnAttach.setOnClickListener(attachClickListener);
        txtAttach.setOnClickListener(attachClickListener);

        txtDescription = v.findViewById(R.id.editText);

        txtLocation = v.findViewById(R.id.textView33);
        // Cleared after each send and by Reset; one tap can add several fixes.
        locations = new ArrayList<>();
        final FloatingActionButton btnLocation = v.findViewById(R.id.floatingActionButton2);
        TextView txtLocationLabel = v.findViewById(R.id.textView7);
        mapLocation = v.findViewById(R.id.mapView);
        // Forwards the saved state so the MapView restores itself; it must run before any other
        // MapView call.
        mapLocation.onCreate(savedInstanceState);
        // Starts grey; a tap turns it blue and a successful send turns it grey again.
        btnLocation.setBackgroundTintList(LIGHT_GREY_TEXT_2);

        View.OnClickListener locationClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tinted on tap whether or not a fix later arrives or permission is granted.
                btnLocation.setBackgroundTintList(DARK_BLUE);
                LocationManager locationManager = (LocationManager) ESAApplication.myContext.getSystemService(Context.LOCATION_SERVICE);

                //check if we have permission
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // No permission and should ask
                    ActivityCompat.requestPermissions(getActivity(),new String[]{Manifest.permission.ACCESS_FINE_LOCATION},1001);
                } else {
                    //get last known location
                    Runnable getLocationRunnable = new Runnable() {
                        // Runs on the UI thread because requestSingleUpdate with a null Looper
                        // delivers callbacks on the calling thread, which therefore needs a
                        // looper.
                        @Override
                        public void run() {
                            try {
                                // The last GPS fix shows the map straight away; it can be null if
                                // GPS has never produced a fix, and it is not added to locations,
                                // so it is never sent.
                                final Location tempLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                                if (tempLocation != null) {
                                    // The callback runs on the main thread once the map is ready,
                                    // possibly after the fragment has gone.
                                    mapLocation.getMapAsync(new OnMapReadyCallback() {
                                            @Override
                                            public void onMapReady(GoogleMap map) {
                                                FragmentActivity activity = getActivity();
                                                // setMyLocationEnabled throws without a location
                                                // permission, so the check is repeated here; when
                                                // the activity is null the check is skipped and the
                                                // map is still configured.
                                                if (activity != null && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(ESAApplication.myContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                                    // No permission and should ask
                                                    if (shouldAskPermissions()) { askMapPermissions(); }
                                                    return;
                                                }
                                                map.setMyLocationEnabled(true);
                                                // Scrolling is off so the map stays on the fix; zoom
                                                // 14 frames the surrounding streets.
                                                map.getUiSettings().setScrollGesturesEnabled(false);

                                                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(tempLocation.getLatitude(), tempLocation.getLongitude()), 14));
                                            }
                                        }

                                    );

                                    mapLocation.setVisibility(View.VISIBLE);
                                }

                                // One network fix and one GPS fix are requested; each that arrives
                                // is appended, so one tap can add up to two entries and index 0 is
                                // whichever came first.
                                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, new LocationListener() {
                                    @Override
                                    public void onLocationChanged(final Location location) {
                                        locations.add(location);
                                        mapLocation.getMapAsync(new OnMapReadyCallback() {
                                                                    @Override
                                                                    public void onMapReady(GoogleMap map) {
                                                                        FragmentActivity activity = getActivity();
                                                                        if (activity != null && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(ESAApplication.myContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                                                            // No permission and should ask
                                                                            if (shouldAskPermissions()) { askMapPermissions(); }
                                                                            return;
                                                                        }
                                                                        map.setMyLocationEnabled(true);
                                                                        map.getUiSettings().setScrollGesturesEnabled(false);

                                                                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 14));
                                                                    }
                                                                }

                                        );

                                        mapLocation.setVisibility(View.VISIBLE);

                                        // Built from the application context, so it runs even if
                                        // the fragment is detached.
                                        Geocoder geocoder = new Geocoder(ESAApplication.myContext, Locale.getDefault());
                                        try {
                                            // Asks for one address; the label becomes "@" followed
                                            // by its first line, and on IOException the label
                                            // keeps its previous text.
                                            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

                                            if (addresses != null && addresses.size() > 0) { txtLocation.setText(String.format("@%s", addresses.get(0).getAddressLine(0))); }
                                        } catch (IOException e) { }
                                    }

                                    @Override
                                    public void onStatusChanged(String provider, int status, Bundle extras) { }

                                    @Override
                                    public void onProviderEnabled(String provider) { }

                                    @Override
                                    public void onProviderDisabled(String provider) { SnackbarHelper.CreateWarning_GPS(getView(), ESAApplication.myContext); }
                                }, null);
                                // Same handling as the network listener, except the geocoding is
                                // skipped when the fragment has no activity.
                                locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, new LocationListener() {
                                    @Override
                                    public void onLocationChanged(final Location location) {
                                        locations.add(location);
                                        mapLocation.getMapAsync(new OnMapReadyCallback() {
                                                                    @Override
                                                                    public void onMapReady(GoogleMap map) {
                                                                        FragmentActivity activity = getActivity();
                                                                        if (activity != null && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(ESAApplication.myContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                                                            // No permission and should ask
                                                                            if (shouldAskPermissions()) { askMapPermissions(); }
                                                                            return;
                                                                        }
                                                                        map.setMyLocationEnabled(true);
                                                                        map.getUiSettings().setScrollGesturesEnabled(false);

                                                                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 14));
                                                                    }
                                                                }

                                        );

                                        mapLocation.setVisibility(View.VISIBLE);

                                        // Geocoding here uses the activity context, so a detached
                                        // fragment leaves the label unchanged.
                                        FragmentActivity activity = getActivity();
                                        if (activity != null) {
                                            Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
                                            try {
                                                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

                                                if (addresses != null && addresses.size() > 0) {
                                                    txtLocation.setText(String.format("@%s", addresses.get(0).getAddressLine(0)));
                                                }
                                            } catch (IOException e) {
                                            }
                                        }
                                    }

                                    @Override
                                    public void onStatusChanged(String provider, int status, Bundle extras) { }

                                    @Override
                                    public void onProviderEnabled(String provider) { }

                                    @Override
                                    public void onProviderDisabled(String provider) {
                                        FragmentActivity activity = getActivity();
                                        // Snackbar shown only while attached to an activity.
                                        if (activity != null) { SnackbarHelper.CreateWarning_GPS(getView(), activity); }
                                    }
                                }, null);
                            } catch (SecurityException ignored) { }
                        }
                    };
                    // Called from a click, so this already runs on the UI thread and the runnable
                    // executes at once.
                    getActivity().runOnUiThread(getLocationRunnable);
                }
            }
        };

        btnLocation.setOnClickListener(locationClickListener);
        txtLocationLabel.setOnClickListener(locationClickListener);

        taggedPeople = new ArrayList<>();
        FloatingActionButton btnTag = v.findViewById(R.id.floatingActionButton3);
        TextView txtTagLabel = v.findViewById(R.id.textView71);
        txtTagNames = v.findViewById(R.id.textView34);

        // Spinner shown while a send is in progress.
        final ProgressBar progSend = v.findViewById(R.id.progressBar2);
        btnSend = v.findViewById(R.id.imageView17);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled until one of the result paths re-enables it, so a second tap cannot
                // start a parallel send; Reset also skips while it is disabled.
                btnSend.setEnabled(false);
                progSend.setVisibility(View.VISIBLE);

                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Read on the background thread, so a later edit cannot change what is
                            // sent.
                            String title = txtDescription.getText().toString();
                            // Only the earliest delivered fix is sent; with no fix, latitude and
                            // longitude go out as null.
                            Location location = (locations.size() > 0) ? locations.get(0) : null;

                            // An empty description sends nothing and only restores the button and
                            // spinner.
                            if (!title.isEmpty()) {
                                long userID = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).getLong("employeeID", -1);

                                //build the URL for the service
                                HttpURLConnection connection = (HttpURLConnection)new URL(ESAApplication.myContext.getString(R.string.api_url) + "api/posts/create").openConnection();

                                //make the connection POST
                                connection.setRequestMethod("POST");
                                // The body is JSON and a JSON reply is expected.
                                connection.setRequestProperty("Content-Type", "application/json");
                                connection.setRequestProperty("Accept", "application/json");
                                // Asks the server to accept the headers before the body is sent.
                                connection.setRequestProperty("Expect", "100-continue");

                                // Same Basic credential as the tag fetch.
                                String userPass = userID + ":" + ESAApplication.myContext.getString(R.string.auth_key);
                                String basicAuth = "Basic " + Base64.encodeToString(userPass.getBytes(), Base64.NO_WRAP);
                                connection.setRequestProperty("Authorization", basicAuth);

                                // Compressed to JPEG at quality 50; Gson serialises the byte array
                                // as a JSON array of numbers.
                                byte[] pictureData = null;
                                if (pictureBitmap != null) {
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    pictureBitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                                    pictureData = baos.toByteArray();
                                }

                                //declare lat/lon
                                String latitude = null;
                                String longitude = null;

                                // String concatenation of the double gives text like "-26.2" for
                                // -26.2.
                                if (location != null) {
                                    latitude = "" + location.getLatitude();
                                    longitude = "" + location.getLongitude();
                                }

                                //convert data to json
                                String details = new Gson().toJson(new PostModels(title, new Date(), latitude, longitude, groupID, userID, eventID, taggedPeople, pictureData));

                                //get the stream out
                                OutputStream out = connection.getOutputStream();

                                //write the json data
                                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                                // Written as UTF-8 JSON; closing the writer also closes the
                                // underlying stream before the response is read.
                                writer.write(details);
                                writer.flush();
                                writer.close();

                                //clean up
                                out.close();

                                Handler h = new Handler(ESAApplication.myContext.getMainLooper());

                                // Reading the response code completes the request.
                                int code = connection.getResponseCode();
                                // Same unauthorised handling as the onCreate fetch: the stored
                                // flag is cleared and a dialog leads to LoginActivity.
                                if (code == 401) {
                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                                    editor.putBoolean("remember", false);
                                    editor.apply();

                                    h.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                            builder.setMessage("You are unauthorised! You will be logged out.").setTitle("Authorisation Error").setPositiveButton("OK", null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    Intent intent = new Intent(ESAApplication.myContext, LoginActivity.class);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                    startActivity(intent);
                                                }
                                            });
                                            builder.show();
                                        }
                                    });
                                } else if (code >= 400) {
                                    h.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                            try {
                                                // getResponseMessage declares IOException; if it
                                                // throws, no dialog appears but the form is still
                                                // reset.
                                                builder.setMessage("Please revise and post again").setTitle(connection.getResponseMessage()).setPositiveButton("OK", null);
                                                builder.show();
                                            } catch (IOException ignored) { }
                                            imgAttach.setImageBitmap(null);
                                            imgAttach.setVisibility(View.GONE);
                                            txtDescription.setText("");
                                            txtTagNames.setText("");
                                            txtLocation.setText("");
                                            mapLocation.setVisibility(View.GONE);

                                            //hide keyboard
                                            InputMethodManager inputManager = (InputMethodManager)ESAApplication.myContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
                                            inputManager.hideSoftInputFromWindow(txtDescription.getWindowToken(), 0);

                                            btnSend.setEnabled(true);
                                            progSend.setVisibility(View.GONE);

                                            if (locations != null) { locations.clear(); }
                                            if (taggedPeople != null) { taggedPeople.clear(); }
                                            pictureBitmap = null;
                                        }
                                    });
                                } else {
                                    //read the result from the server
                                    BufferedReader streamReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                                    // Gson returns null when the body is empty, which selects the
                                    // review branch below instead of the success branch.
                                    final PostOutputModel model = new Gson().fromJson(streamReader, PostOutputModel.class);
                                    streamReader.close();

                                    if (model != null) {
                                        h.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                imgAttach.setImageBitmap(null);
                                                imgAttach.setVisibility(View.GONE);
                                                txtDescription.setText("");
                                                txtLocation.setText("");
                                                txtTagNames.setText("");
                                                mapLocation.setVisibility(View.GONE);
                                                // Location button goes back to the idle grey tint.
                                                btnLocation.setBackgroundTintList(LIGHT_GREY_TEXT_2);

                                                //hide keyboard
                                                InputMethodManager inputManager = (InputMethodManager)ESAApplication.myContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
                                                inputManager.hideSoftInputFromWindow(txtDescription.getWindowToken(), 0);

                                                btnSend.setEnabled(true);
                                                progSend.setVisibility(View.GONE);
                                                locations.clear();
                                                taggedPeople.clear();
                                                pictureBitmap = null;

                                                // Broadcast of the server's model re-serialised as
                                                // JSON so listeners can show the new post.
                                                Intent createPostIntent = new Intent(PostFragment.POST);
                                                createPostIntent.putExtra("model", new Gson().toJson(model));
                                                getContext().sendBroadcast(createPostIntent);

                                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                builder.setMessage("Your post has been successfully submitted.").setTitle("Post Result").setPositiveButton("OK", null);
                                                builder.show();
                                            }
                                        });
                                    } else {
                                        // A 2xx reply without a body is treated as a post held for
                                        // review.
                                        h.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                imgAttach.setImageBitmap(null);
                                                imgAttach.setVisibility(View.GONE);
                                                txtDescription.setText("");
                                                txtTagNames.setText("");
                                                txtLocation.setText("");
                                                mapLocation.setVisibility(View.GONE);

                                                //hide keyboard
                                                InputMethodManager inputManager = (InputMethodManager)ESAApplication.myContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
                                                inputManager.hideSoftInputFromWindow(txtDescription.getWindowToken(), 0);

                                                btnSend.setEnabled(true);
                                                progSend.setVisibility(View.GONE);

                                                locations.clear();
                                                taggedPeople.clear();
                                                pictureBitmap = null;

                                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                builder.setMessage("Your post has been submitted for review.").setTitle("Post Result").setPositiveButton("OK", null);
                                                builder.show();
                                            }
                                        });
                                    }
                                }
                            } else {
                                //reset things
                                new Handler(ESAApplication.myContext.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Only restores the send controls; the empty draft stays
                                        // as it is.
                                        btnSend.setEnabled(true);
                                        progSend.setVisibility(View.GONE);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            // Any failure while building, sending or reading keeps the draft,
                            // restores the send controls and shows a connection warning if the
                            // view exists.
                            new Handler(ESAApplication.myContext.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    btnSend.setEnabled(true);
                                    progSend.setVisibility(View.GONE);

                                    View v = getView();
                                    if (v != null) { SnackbarHelper.CreateWarning_Connection(v, ESAApplication.myContext); }
                                }
                            });
                        }
                    }
                });
            }
        });

        // Menu titles are the map's keys, so a picked title maps straight back to its id.
        View.OnClickListener tagClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(getActivity(), btnTag);

                Menu menu = popup.getMenu();
                // With no tag list yet, tapping does nothing.
                if (myTagList != null) {
                    for (Map.Entry<String,Long> entry : myTagList.entrySet()) { menu.add(entry.getKey()); }

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Map keys are unique, so each title resolves to exactly one id.
                            long id = myTagList.get(item.getTitle().toString());
                            if (!taggedPeople.contains(id)) {
                                taggedPeople.add(id);
                                // Appends " #" plus the name; tagging A then B gives " #A #B".
                                txtTagNames.setText(txtTagNames.getText() + " #" + item.getTitle());
                            }

                            return true;
                        }
                    });
                    popup.show();
                }
            }
        };

        btnTag.setOnClickListener(tagClickListener);
        txtTagLabel.setOnClickListener(tagClickListener);

        return v;
    }

    /**
     * Clears the draft only when the view exists and no send is running, so an in-flight send is
     * never disturbed.
     */
    public void Reset() {
        if (btnSend != null && btnSend.isEnabled()) {
            imgAttach.setImageBitmap(null);
            imgAttach.setVisibility(View.GONE);
            txtDescription.setText("");
            txtTagNames.setText("");
            txtLocation.setText("");
            mapLocation.setVisibility(View.GONE);

            //hide keyboard
            InputMethodManager inputManager = (InputMethodManager) ESAApplication.myContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // Hides the keyboard opened by the description field.
            inputManager.hideSoftInputFromWindow(txtDescription.getWindowToken(), 0);

            if (locations != null) {
                locations.clear();
            }
            if (taggedPeople != null) {
                taggedPeople.clear();
            }
            pictureBitmap = null;
        }
    }

    /**
     * Removes the fragments with ids fragment2 and fragment through getFragmentManager;
     * commitAllowingStateLoss lets it run after state has been saved.
     */
    @Override
    public void onDestroyView(){
        FragmentManager fm = getFragmentManager();
        Fragment fragment = (fm.findFragmentById(R.id.fragment2));
        if (fragment != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(fragment).commitAllowingStateLoss();
        }

        fragment = (fm.findFragmentById(R.id.fragment));
        if (fragment != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(fragment).commitAllowingStateLoss();
        }

        super.onDestroyView();
    }

    /**
     * Fails fast with a RuntimeException when the host does not implement
     * OnFragmentInteractionListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof OnFragmentInteractionListener)) {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Stored boxed; until called, the post carries a null group id.
     */
    public void setGroupID(long groupID) {
        this.groupID = groupID;
    }

    /**
     * Stored boxed; until called, the post carries a null event id.
     */
    public void setEventID(long eventID) {
        this.eventID = eventID;
    }

    /**
     * Has no methods; it is only checked in onAttach.
     */
    public interface OnFragmentInteractionListener {
    }

    /**
     * The MapView needs onResume to display and update the map.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapLocation.onResume();
    }

    /**
     * mapLocation is still held here, after onDestroyView, so the MapView can release its
     * resources.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mapLocation.onDestroy();
    }
}
