package com.mivorio.dev278432.app416902;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Track info on a station's file row (the third), whose tags Robolectric's MediaMetadataRetriever
 * reads as missing. An unreadable file (its server answers 404, so the real retriever throws) is
 * played by an exception registered for the row's URL. Each station shows what its own code makes
 * of the result: the stations that read it without a null check get a TrackInfo with no tags.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class FileTrackInfoTest {
    /**
     * Station, whether its file can't be read, the title and year tags it has (null: none), and the title
     * (null: "no title") and description its info dialog shows; a year tag shows as the year.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> stations() {
        String jingle = "The station jingle.";
        return Arrays.asList(new Object[][] {
                {Radio83178.class, true, null, null, null, jingle}, {Radio83188.class, true, null, null, null, jingle},
                {Radio83200.class, true, null, null, null, jingle}, {Radio83205.class, true, null, null, null, ""},
                {Radio83226.class, true, null, null, "Station Jingle", jingle},
                // a missing tag is null, so the item's own title and description fill in
                {Radio83181.class, false, null, null, "Station Jingle", jingle},
                {Radio83192.class, false, null, null, "Station Jingle", jingle},
                // the tags replace the item only when some were read
                {Radio154465.class, true, null, null, "Station Jingle", jingle},
                {Radio154465.class, false, "Tagged", null, "Tagged", ""},
                // the item's title and description with the file's year
                {Radio83236.class, false, null, "1999", "Station Jingle", jingle},
                {Radio188209.class, false, null, "1999", "Station Jingle", jingle}});
    }

    private final Class<? extends Activity> stationClass;
    private final boolean unreadable;
    private final String tag;
    private final String year;
    private final String title;
    private final String description;

    public FileTrackInfoTest(Class<? extends Activity> stationClass, boolean unreadable, String tag, String year,
                             String title, String description) {
        this.stationClass = stationClass;
        this.unreadable = unreadable;
        this.tag = tag;
        this.year = year;
        this.title = title;
        this.description = description;
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void trackInfoOnTheFileRowShowsTheStationsInfoDialog() {
        Activity station = AppHost.start(stationClass, new Intent());
        String uri = station.getResources().getStringArray(station.getResources().getIdentifier(
                stationClass.getSimpleName() + "_track_files", "array", station.getPackageName()))[2];
        if (unreadable) {
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri, new HashMap<String, String>()),
                    new IllegalArgumentException("404"));
        }
        if (tag != null) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri, new HashMap<String, String>()),
                    MediaMetadataRetriever.METADATA_KEY_TITLE, tag);
        }
        if (year != null) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri, new HashMap<String, String>()),
                    MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        }
        final RoboMenuItem[] info = new RoboMenuItem[1];
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ContextMenu.class}, (proxy, method, args) -> {
                    if (method.getName().equals("add") && args.length == 4) {
                        RoboMenuItem item = new RoboMenuItem((Integer) args[1]);
                        item.setGroupId((Integer) args[0]);
                        if (args[3].equals(R.string.audio_context_menu_track_info)) info[0] = item;
                        return item;
                    }
                    return method.getReturnType() == ContextMenu.class ? proxy : null;
                });
        ((PlaylistAdapter2.ContextMenuListener) station).onCreateItemContextMenu(menu, 2);
        station.onContextItemSelected(info[0]);
        for (int i = 0; i < 100; i++) {
            AppHost.settle();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest.isShowing() && latest.findViewById(R.id.title_text) != null) {
                assertEquals(title != null ? title : station.getString(R.string.track_has_no_title),
                        shown(latest, R.id.title_text));
                assertEquals(description, shown(latest, R.id.description_text));
                if (year != null) assertEquals(year, shown(latest, R.id.year_text));
                assertNull(ShadowToast.getLatestToast());
                return;
            }
        }
        throw new AssertionError("no track info dialog");
    }
}
