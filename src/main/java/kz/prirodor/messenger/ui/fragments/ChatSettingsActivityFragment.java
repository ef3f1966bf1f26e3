/*
 * Fragment whose only behavior is inflating the chat members layout, leaving its attachment to the
 * container to the fragment manager.
 */
package kz.prirodor.messenger.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kz.salem.R;

public class ChatSettingsActivityFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat_members, container, false);
    }
}
