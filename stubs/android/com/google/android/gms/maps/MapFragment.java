// Stands in for Google Maps' MapFragment (Play services is not on these machines): a platform Fragment showing a MapView.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private MapView mapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapView(inflater.getContext(), null);
        return mapView;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // Throws before onCreateView; Google Maps' fragment waits for its map.
        mapView.getMapAsync(callback);
    }
}
