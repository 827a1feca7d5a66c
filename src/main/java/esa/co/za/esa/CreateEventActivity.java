package esa.co.za.esa;

import esa.co.za.models.EventCreateModel;

import java.util.ArrayList;
import java.util.Date;

/**
 * The event form of EditEventActivity, started empty and saved as a new event.
 */
public class CreateEventActivity extends EditEventActivity {

    @Override
    protected void loadEvent(Runnable load) {
        // There is no existing event to load.
    }

    @Override
    protected String savePath() {
        return "api/events/create";
    }

    @Override
    protected Object saveModel(long employeeID, String title, String description, Date dateFrom, Date dateTill, String address, byte[] image) {
        return new EventCreateModel(employeeID, title, description, dateFrom, dateTill, address, null, null, null, new ArrayList<Long>(), image);
    }

    @Override
    protected Class<?> answerType() {
        // The new eventID.
        return Long.class;
    }
}
