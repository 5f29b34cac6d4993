// Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Maps, not served) on the support-v4
// Fragment: its view is a plain map view; getMapAsync delivers onMapReady once the fragment is resumed and its
// view is attached to the window.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PlainMapView view = new PlainMapView(inflater.getContext());
        map = new GoogleMap(view);
        view.setMap(map);
        return view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        pendingCallbacks.add(callback);
        if (isResumed()) {
            deliverMap();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        deliverMap();
    }

    private void deliverMap() {
        View view = getView();
        if (view == null || pendingCallbacks.isEmpty()) {
            return;
        }
        // View.post runs after the view is attached to the window.
        view.post(new Runnable() {
            @Override
            public void run() {
                if (!isResumed() || map == null) {
                    return;
                }
                List<OnMapReadyCallback> callbacks = new ArrayList<>(pendingCallbacks);
                pendingCallbacks.clear();
                for (OnMapReadyCallback callback : callbacks) {
                    callback.onMapReady(map);
                }
                map.onReady();
            }
        });
    }
}
