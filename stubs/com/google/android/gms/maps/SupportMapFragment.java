// Stands in for Play services' SupportMapFragment: a plain view (a click on it is a map click) and a GoogleMap that draws nothing.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private final GoogleMap mMap = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMap.mView = new View(getActivity());
        mMap.mView.setOnClickListener(v -> mMap.click());
        return mMap.mView;
    }

    /**
     * Never null here, where the library's getMap returns null until the map is ready.
     */
    public GoogleMap getMap() {
        return mMap;
    }
}
