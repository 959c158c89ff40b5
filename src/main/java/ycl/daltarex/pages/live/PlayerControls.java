/*
 * Drives a two-level popup on the controls view: a menu of track types, then a menu of the chosen
 * type's tracks. refresh stores the track groups of each type and flags the types that have any.
 * setTracks changes only the flags, so a flagged type with no stored groups opens a track menu
 * holding only "off". The type menu's item ids are type indexes, which showTrackMenu reads back.
 * The subclass receives the chosen track item together with its C track type.
 */
package ycl.daltarex.pages.live;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.pf.exoplayer2.ui.LivePlayer;

import daltarex.R;

/**
 * The player's track menu on the controls view. A tap on the view lists the track types that have
 * tracks; choosing one lists its tracks in group 1, "off" as item 1 and track i as item 2 + i,
 * and hands the choice with its track type to onMenuItemSelected.
 */
public abstract class PlayerControls {
    /**
     * Every item of the track menu, "off" included, is added in this group.
     */
    private static final int MENU_GROUP_TRACKS = 1;
    /**
     * Track i of the flattened list gets id ID_OFFSET + i, so "off" is 1, the first track 2, and
     * the third track (i = 2) is 4. A subclass recovers i as itemId - 2.
     */
    private static final int ID_OFFSET = 2;
    /**
     * Index 0 is video, 1 audio and 2 text, the same order used by groups, hasTracks and the type
     * menu's item ids.
     */
    private static final int[] TYPES = {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT};

    private final Context context;
    private final View view;
    private final LivePlayer livePlayer;
    /**
     * Starts empty, so a track menu opened before refresh lists only "off".
     */
    private final TrackGroupArray[] groups = {TrackGroupArray.EMPTY, TrackGroupArray.EMPTY, TrackGroupArray.EMPTY};
    /**
     * The type menu lists a type only when its flag here is set, whether by refresh or by
     * setTracks.
     */
    private final boolean[] hasTracks = new boolean[3];

    protected PlayerControls(Context context, View view, LivePlayer livePlayer) {
        this.context = context;
        this.view = view;
        this.livePlayer = livePlayer;
        // With a null view no listener is set and setMenuVisible does nothing, so the menus never
        // open.
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTypeMenu();
                }
            });
        }
    }

    /**
     * Gets the clicked track-menu item and the C.TRACK_TYPE_* of its type. Its return value is
     * what the popup's click listener returns.
     */
    protected abstract boolean onMenuItemSelected(MenuItem item, int trackType);

    public void showControls(boolean visible) {
        setMenuVisible(visible);
    }

    public void setMenuVisible(boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The tracks offered to the video, audio and text renderers.
     */
    public void refresh(TrackGroupArray video, TrackGroupArray audio, TrackGroupArray text) {
        TrackGroupArray[] given = {video, audio, text};
        for (int i = 0; i < TYPES.length; i++) {
            // A null array becomes EMPTY, so showTrackMenu's loops can always read its length.
            groups[i] = given[i] != null ? given[i] : TrackGroupArray.EMPTY;
            // length counts track groups, not tracks, so one group holding no tracks would still
            // set the flag.
            hasTracks[i] = groups[i].length > 0;
        }
    }

    /**
     * Which of video, audio and text have playable tracks, where the tracks themselves are not
     * listed.
     */
    public void setTracks(boolean video, boolean audio, boolean text) {
        // Only the flags change here; groups keep whatever refresh last stored.
        hasTracks[0] = video;
        hasTracks[1] = audio;
        hasTracks[2] = text;
    }

    private void showTypeMenu() {
        final PopupMenu popup = new PopupMenu(context, view);
        final int[] names = {R.string.daltarex_player_video, R.string.daltarex_player_audio, R.string.daltarex_player_text};
        for (int i = 0; i < TYPES.length; i++) {
            if (hasTracks[i]) {
                // The type index serves as both item id and order, so the menu keeps video, audio,
                // text order and the click handler reads the index back from getItemId.
                popup.getMenu().add(Menu.NONE, i, i, names[i]);
            }
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showTrackMenu(item.getItemId());
                return true;
            }
        });
        popup.show();
    }

    private void showTrackMenu(final int typeIndex) {
        PopupMenu popup = new PopupMenu(context, view);
        Menu menu = popup.getMenu();
        // "off" takes id ID_OFFSET - 1 = 1 and order 0, so it sits at the top.
        menu.add(MENU_GROUP_TRACKS, ID_OFFSET - 1, 0, R.string.daltarex_player_track_off);
        // index runs across all groups, so groups of 2 and 3 tracks give the ids 2 to 6 with no
        // restart between groups.
        int index = 0;
        for (int g = 0; g < groups[typeIndex].length; g++) {
            for (int t = 0; t < groups[typeIndex].get(g).length; t++, index++) {
                // Order index + 1 keeps the tracks after "off", in flattened order.
                menu.add(MENU_GROUP_TRACKS, ID_OFFSET + index, index + 1, describe(groups[typeIndex].get(g).getFormat(t)));
            }
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // TYPES turns the index back into a track type, so index 1 is passed as
                // C.TRACK_TYPE_AUDIO.
                return onMenuItemSelected(item, TYPES[typeIndex]);
            }
        });
        popup.show();
    }

    private static String describe(Format format) {
        // Label by priority: "1280x720" when a width is known, else the language, else the format
        // id.
        String name = format.width > 0 ? format.width + "x" + format.height
                : format.language != null ? format.language : String.valueOf(format.id);
        // Bitrate is in bits per second and is cut to whole kbps by integer division, so 2,500,500
        // shows as "1280x720, 2500 kbps".
        return format.bitrate > 0 ? name + ", " + format.bitrate / 1000 + " kbps" : name;
    }
}
