/*
 * Builds the list of backup files once, when the screen is created, asks for confirmation on a
 * tap, and on confirmation copies the chosen file over the app's database file. restoreDatabase
 * first closes the shared SettingsActivity.mDatabaseClient and reopens it only if the copy throws.
 * On success it starts RestoreDataActivity and finishes the current activity, so that activity
 * does not carry on with the closed client. The toolbar's back arrow replaces this fragment with
 * MainSettingsFragment after AppConfig.DELAY_EFFECT milliseconds.
 */
package com.bravonor.fragments.settings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonor.AppConfig;
import com.bravonor.R;
import com.bravonor.activities.RestoreDataActivity;
import com.bravonor.activities.SettingsActivity;
import com.bravonor.adapters.FileAdapter;
import com.bravonor.common.dialog.DialogPosNavButton;
import com.bravonor.models.entity.FileObject;
import com.bravonor.utils.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Lists the backup files that DatabaseClient.backupBD wrote, newest first. A picked file is
 * copied over the app's database, and RestoreDataActivity then marks and uploads its records.
 */
public class RestoreDatabaseFragment extends Fragment {

    private static final String TAG = RestoreDatabaseFragment.class.getSimpleName();

    private Toolbar mToolbar;
    private FileAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_restore_database, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mToolbar = requireView().findViewById(R.id.toolbar);
        mToolbar.setNavigationOnClickListener(v -> new Handler().postDelayed(() ->
                activeFragment(new MainSettingsFragment()), AppConfig.DELAY_EFFECT));

        RecyclerView recyclerView = requireView().findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The file list is built only here, so backups written while the screen is open are not
        // shown.
        mAdapter = new FileAdapter(getContext(), getBackupFiles());
        mAdapter.setOnClickListener((fileObject, position) -> {
            DialogPosNavButton dialog = new DialogPosNavButton(getContext());
            dialog.onCreate(getString(R.string.restore_msg_confirm_restore),
                    getString(R.string.abc_continue),
                    getString(R.string.abc_cancel));
            // The listener runs only for the continue button; cancel leaves the database
            // untouched.
            dialog.setListener((dialogInterface, which) -> restoreDatabase(fileObject));
        });
        recyclerView.setAdapter(mAdapter);
    }

    // The ".db" files of the backup folder, the most recently written first.
    private ArrayList<FileObject> getBackupFiles() {
        ArrayList<FileObject> data = new ArrayList<>();
        // getPathFolderBackup's result is joined to the storage root by plain string
        // concatenation. So it must begin with a path separator to name a subfolder.
        File folder = new File(Environment.getExternalStorageDirectory() + AppUtils.getPathFolderBackup(requireContext()));
        // listFiles returns null when the folder does not exist or cannot be read. Returning the
        // empty list then shows an empty screen.
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".db"));
        if (files == null) {
            return data;
        }
        // Comparing b to a sorts in descending order. For example, files last modified at 2000 and
        // 1000 come out as 2000 first. Long.compare avoids the overflow that subtracting two longs
        // could cause.
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (File file : files) {
            // The row shows the formatted modification time, and the absolute path is kept for the
            // copy.
            data.add(new FileObject(AppUtils.formatDate(new Date(file.lastModified())), file.getAbsolutePath()));
        }
        return data;
    }

    private void restoreDatabase(FileObject fileObject) {
        // The open connection is closed first so that it writes nothing over the copied file.
        if (SettingsActivity.mDatabaseClient != null) {
            SettingsActivity.mDatabaseClient.close();
        }
        try {
            File currentDB = requireContext().getDatabasePath(AppConfig.DATABASE_NAME);
            FileChannel src = new FileInputStream(new File(fileObject.getPath())).getChannel();
            // Opening a FileOutputStream on an existing file truncates it. So after the copy the
            // database file holds exactly the backup's bytes, even when the backup is shorter.
            FileChannel dst = new FileOutputStream(currentDB).getChannel();
            // Copies src.size() bytes into the destination, starting at position 0.
            dst.transferFrom(src, 0, src.size());
            src.close();
            dst.close();
        } catch (Exception e) {
            Log.e(TAG, "Restore database: " + e.getMessage());
            // Nothing was restored, so the settings screen goes on with the database reopened.
            if (SettingsActivity.mDatabaseClient != null) {
                SettingsActivity.mDatabaseClient.openDataBase();
            }
            Toast.makeText(getContext(), getString(R.string.dialog_msg_error) + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        // On success the restored file is left for the started activity to open, and finishing
        // this activity keeps Back from returning to the settings screen whose client is closed.
        startActivity(new Intent(getActivity(), RestoreDataActivity.class));
        requireActivity().finish();
    }

    /**
     * Adding to the back stack lets Back return to this fragment from MainSettingsFragment.
     */
    private void activeFragment(Fragment fragment) {
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
