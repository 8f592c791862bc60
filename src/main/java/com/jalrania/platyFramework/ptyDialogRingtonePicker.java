/*
 * A ringtone chooser built on the base dialog's list mode. The constructor loads the device's
 * ringtones into a list of string maps and gives the base class an adapter over that list before
 * creation. Each row keeps string flags for checked and playing. Toggling a checkbox keeps at most
 * one row selected and records its title and uri, and the play icon previews a sound through one
 * shared MediaPlayer. After each flag change the adapter redraws every row, so icons and
 * checkboxes follow the maps; callers read the choice through the two getters.
 */
package com.jalrania.platyFramework;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings({"unchecked", "WeakerAccess", "unused"})
public class ptyDialogRingtonePicker extends ptyDialog {
    // One player serves all previews, so starting one row stops any other. onStop releases it and
    // replaces it with a new one.
    private MediaPlayer mediaPlayer = new MediaPlayer();
    // One map per row, with keys title, uri, checked and playing; both flags hold "1" or "0".
    private ArrayList<HashMap<String, String>> ringtones = new ArrayList<HashMap<String, String>>();
    // Stays empty until a checkbox is ticked, and is emptied again when the ticked box is
    // unticked.
    private String selectedRingtoneTitle = "";
    private String selectedRingtoneUri = "";
    private ArrayList<ringtoneViewHolder> vHolders = new ArrayList<>();

    // The adapter must be set here, before show(), because the base onCreate reads it only once to
    // decide list mode. defaultSound is compared with each row's composed uri, so it must use the
    // same form to be pre-checked. That pre-check does not fill the selected title and uri.
    public ptyDialogRingtonePicker(Context context, int contentLayoutId, String title, String defaultSound) {
        super(context, contentLayoutId);

        this.adapter = new ringtoneListAdapter();
        this.title = title;
        reloadSystemRingtones();
        setDefaultSound(defaultSound);
    }

    // Reads every ringtone of type TYPE_RINGTONE through a fresh RingtoneManager cursor and
    // returns new maps, each one unchecked and not playing. It is static, so it can list ringtones
    // without a dialog.
    public static ArrayList<HashMap<String, String>> getRingtones(Context context) {
        ArrayList<HashMap<String, String>> ringtones = new ArrayList<HashMap<String, String>>();
        RingtoneManager rmgr = new RingtoneManager(context);
        String title = null;
        String ringtoneUri = null;
        String ringtoneId = null;

        ringtones.clear();
        rmgr.setType(RingtoneManager.TYPE_RINGTONE);
        Cursor ringtoneCursor = rmgr.getCursor();
        while (ringtoneCursor.moveToNext()) {
            title = ringtoneCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            ringtoneUri = ringtoneCursor.getString(RingtoneManager.URI_COLUMN_INDEX);
            ringtoneId = ringtoneCursor.getString(RingtoneManager.ID_COLUMN_INDEX);

            HashMap<String, String> ringtone = new HashMap<String, String>();
            ringtone.put("title", title);
            // Builds the row uri as the collection uri plus "/" plus the id. For example, base "U"
            // and id "7" give "U/7", which names one ringtone and is the string that playback
            // parses.
            ringtone.put("uri", ringtoneUri + "/" + ringtoneId);
            ringtone.put("checked", "0");
            ringtone.put("playing", "0");
            ptyLog.ptyDebug("ptyDialogRingtonePicker::getRingtones() title = " + title
                            + ", uri = " + ringtone.get("uri") );
            ringtones.add(ringtone);
        }
        // The manager here is a local one that nothing else manages, so the cursor is closed here.
        ringtoneCursor.close();

        return ringtones;
    }

    public String getSelectedRingtoneTitle() {
        return selectedRingtoneTitle;
    }

    public String getSelectedRingtoneUri() {
        return selectedRingtoneUri;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both lookups below only feed the debug log; none of the values is kept.
        Uri defaultRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        Uri defaultRingtone2 = Uri.parse("android.intent.extra.ringtone.EXISTING_URI");
        Ringtone ringtoneInfo = RingtoneManager.getRingtone(context, defaultRingtone);
        Ringtone ringtoneInfo2 = RingtoneManager.getRingtone(context, defaultRingtone2);
        // Either lookup gives null when there is no such ringtone.
        String ringToneName = ringtoneInfo != null ? ringtoneInfo.getTitle(context) : null;
        String ringToneName2 = ringtoneInfo2 != null ? ringtoneInfo2.getTitle(context) : null;

        ptyLog.ptyDebug("defaultRingtone = " + defaultRingtone.toString());
        ptyLog.ptyDebug("defaultRingtone2 = " + defaultRingtone2.toString());
        ptyLog.ptyDebug("ringtoneInfo = " + ringtoneInfo);
        ptyLog.ptyDebug("ringtoneInfo2 = " + ringtoneInfo2);
        ptyLog.ptyDebug("ringToneName = " + ringToneName);
        ptyLog.ptyDebug("ringToneName = " + ringToneName2);

        // Runs after the base onCreate, so it overrides that method's per-listener visibility.
        // Only OK and the list stay usable, whatever yes, no or cancel listeners are set.
        if (btnCancel != null)
            btnCancel.setVisibility(View.GONE);
        if (btnYes != null)
            btnYes.setVisibility(View.GONE);
        if (btnNo != null)
            btnNo.setVisibility(View.GONE);
    }

    private void reloadSystemRingtones() {
        ringtones = ptyDialogRingtonePicker.getRingtones(context);
    }

    private void setDefaultSound(String sound) {
        // Marks each row whose uri equals sound; with no match, nothing is checked. A null sound
        // never matches, because equals is called on the row's uri, which concatenation always
        // makes non-null.
        for (int i = 0; i < ringtones.size(); i++) {
            HashMap<String, String> item = ringtones.get(i);
            if (item.get("uri").equals(sound)) {
                item.put("checked", "1");
            }
        }
    }

    public void stopSound() {
        // reset stops any preview and returns the player to its idle state, ready for reuse.
        mediaPlayer.reset();
    }

    // Closing the dialog ends a preview and frees the player; a new one serves the next showing.
    @Override
    protected void onStop() {
        super.onStop();
        mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
    }

    // Holds one row's child views and is stored as that row's tag, so a recycled row skips
    // findViewById.
    private class ringtoneViewHolder {
        CheckBox cb;
        ImageView iv;
        TextView tv;
    }

    // Adapter over ringtones. The item id is simply the position.
    private class ringtoneListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return ringtones.size();
        }

        @Override
        public Object getItem(int position) {
            return ringtones.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ringtoneViewHolder vHolder;
            final HashMap<String, String> item = ringtones.get(position);

            // Inflates a new row only when the list offers no recycled one.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.pty_listitem_ringtone, null);

                vHolder = new ringtoneViewHolder();
                vHolder.iv = (ImageView) convertView.findViewById(R.id.iv);
                vHolder.tv = (TextView) convertView.findViewById(R.id.tv);
                vHolder.cb = (CheckBox) convertView.findViewById(R.id.cb);
                convertView.setTag(vHolder);

                vHolders.add(vHolder);
            } else {
                vHolder = (ringtoneViewHolder) convertView.getTag();
            }

            // Detaches the old listener first. A recycled row's box still carries the previous
            // row's listener, and setChecked would fire it, clearing flags and changing the
            // selection.
            vHolder.cb.setOnCheckedChangeListener(null);
            vHolder.cb.setChecked(item.get("checked").equals("1"));
            vHolder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Clearing every flag before setting this row's keeps at most one row checked.
                    // For example, with A checked and B then ticked, A becomes "0", B becomes "1"
                    // and the selection becomes B.
                    for (int i = 0; i < ringtones.size(); i++) {
                        ringtones.get(i).put("checked", "0");
                    }
                    item.put("checked", isChecked ? "1" : "0");

                    if (isChecked) {
                        selectedRingtoneUri = item.get("uri");
                        selectedRingtoneTitle = item.get("title");
                    } else {
                        selectedRingtoneUri = "";
                        selectedRingtoneTitle = "";
                    }
                    // Redraws every row so the previously checked box shows as unticked.
                    adapter.notifyDataSetChanged();
                }
            });

            vHolder.tv.setText(item.get("title"));

            final ringtoneViewHolder vHolder2 = vHolder;
            // Tapping the row ticks its box. On an already ticked box, setChecked(true) changes
            // nothing and fires no listener, so tapping a row never unselects it.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vHolder2.cb.setChecked(true);
                }
            });

            // Shows the pause icon while this row's sound plays and the play icon otherwise.
            vHolder.iv.setImageResource(item.get("playing").equals("1")? R.drawable.pty_icon_pause : R.drawable.pty_icon_play);
            vHolder.iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String uriStr = ringtones.get(position).get("uri");
                    ptyLog.ptyDebug("uri = " + uriStr);
                    Uri uri = Uri.parse(uriStr);

                    // A second tap on the playing row stops it.
                    if (item.get("playing").equals("1")) {
                        item.put("playing", "0");
                        mediaPlayer.reset();
                        adapter.notifyDataSetChanged();
                    } else {
                        // Starting a new preview first clears every row's playing flag and resets
                        // the shared player, which stops whatever was playing.
                        for (int i = 0; i < ringtones.size(); i++) {
                            ringtones.get(i).put("playing", "0");
                        }

                        mediaPlayer.reset();
                        // The stream type must be set before preparation, so it comes right after
                        // reset.
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        try {
                            mediaPlayer.setDataSource(context, uri);
                            // Preparation is asynchronous. The row is marked playing only in
                            // onPrepared, so the pause icon appears once the sound actually
                            // starts.
                            mediaPlayer.prepareAsync();
                            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer player) {
                                    mediaPlayer.start();
                                    mediaPlayer.setLooping(false);
                                    item.put("playing", "1");
                                    adapter.notifyDataSetChanged();
                                }
                            });
                            // When playback reaches its end, the row goes back to the play icon.
                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer player) {
                                    item.put("playing", "0");
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        } catch (IOException e) {
                            // If the source cannot be opened, the error is printed and the row
                            // keeps its play icon.
                            e.printStackTrace();
                        }
                    }
                }
            });

            return convertView;
        }
    }
}
