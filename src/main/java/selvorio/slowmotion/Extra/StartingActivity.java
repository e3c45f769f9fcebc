/*
 * Lists the file paths of all videos in the device media store and opens the tapped one in
 * VideoViewActivity, passing its path as the "VideoPath" extra. onCreate only asks for storage
 * permission. onResume rebuilds the list every time and shows an empty list while read permission
 * is missing.
 */
package selvorio.slowmotion.Extra;

import android.Manifest;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import selvorio.slowmotion.VideoViewActivity;

import java.util.ArrayList;

public class StartingActivity extends ListActivity {

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Write covers the delete in VideoViewActivity; both are one storage group.
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The permission dialog pauses the activity, so the onResume that follows it rebuilds
            // the list; no result callback is needed.
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    protected void onResume() {
        super.onResume();
        // Listed on each resume, so a deleted video is gone and a granted permission shows the videos.
        ArrayList<String> paths = new ArrayList<String>();
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Reads only the _data (file path) column, with no selection and no sort order, so
            // rows come in the order the provider returns them.
            Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"_data"}, null, null, null);
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
            cursor.close();
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, paths));
    }

    protected void onListItemClick(ListView listView, View view, int position, long id) {
        Intent intent = new Intent(this, VideoViewActivity.class);
        // The adapter holds the path strings themselves, so the clicked item is already the path.
        intent.putExtra("VideoPath", (String) listView.getItemAtPosition(position));
        startActivity(intent);
    }
}
