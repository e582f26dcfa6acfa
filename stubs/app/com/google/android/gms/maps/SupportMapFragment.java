// Stand-in for Google Maps' SupportMapFragment (com.google.android.gms.maps), because the Maps SDK
// needs Google Play services, which cannot run here. A fragment whose view is a plain scrolling
// panel that its GoogleMap stand-in draws into; getMapAsync hands that map to the callback on the
// main thread, after the call returns.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        ScrollView frame = new ScrollView(context);
        frame.setFillViewport(true);
        // A pale green panel stands where the map tiles would be.
        frame.setBackgroundColor(Color.rgb(0xE3, 0xEE, 0xD9));
        LinearLayout canvas = new LinearLayout(context);
        canvas.setOrientation(LinearLayout.VERTICAL);
        canvas.setOnClickListener(v -> map.clickMap());
        frame.addView(canvas, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        map.attach(frame, canvas);
        return frame;
    }

    @Override
    public void onDestroyView() {
        map.attach(null, null);
        super.onDestroyView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // Accepts a call from any thread, unlike the Maps SDK, where getMapAsync throws
        // IllegalStateException when it is not called on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
