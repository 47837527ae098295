/*
 * Shows the agreement page in a WebView and an agree button. The bundled HTML asset is picked by
 * the locale index stored for the application. Tapping the button stores the app info string under
 * the "version" preference, opens MainActivity and finishes the hosting activity.
 */
package com.solrovio.solrovio.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.solrovio.solrovio.R;
import com.solrovio.solrovio.local.LocaleText;
import com.solrovio.solrovio.util.LocaleUtils;
import com.solrovio.solrovio.util.SharepreferenceUtil;
import com.solrovio.solrovio.util.StateButton;
import com.solrovio.solrovio.util.Utils;

public class CustomeFragment extends Fragment {


    public static CustomeFragment newInstance() {
        Bundle args = new Bundle();
        CustomeFragment fragment = new CustomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_custome, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        WebView webView = view.findViewById(R.id.webView);
        int localeIndex = LocaleUtils.getLocaleIndex(getActivity().getApplication());
        // Index 2 loads the index_fr asset and 1 loads the index_es asset. Index 0 and any other
        // value load index.html, so an index of 5 also falls through to the default page.
        switch (localeIndex) {
            case 2:
                webView.loadUrl("file:///android_asset/index_fr.html");
                break;
            case 1:
                webView.loadUrl("file:///android_asset/index_es.html");
                break;
            case 0:
                webView.loadUrl("file:///android_asset/index.html");
                break;
                default:
                    webView.loadUrl("file:///android_asset/index.html");
                    break;
        }
        StateButton button = view.findViewById(R.id.agree_button);
        LocaleText.setButtonValue(button, R.string.agree_and_continue);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String appInfo = Utils.getAppInfo(getContext());
                SharepreferenceUtil.putAndApply(getContext(), "version", appInfo);
                Intent intent = new Intent(getActivity(), MainActivity.class);
                startActivity(intent);
                // Finishing after startActivity removes the agreement screen, so back from
                // MainActivity does not return to it.
                getActivity().finish();
            }
        });
    }
}
