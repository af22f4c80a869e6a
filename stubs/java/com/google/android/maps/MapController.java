// Stand-in for the Google Maps add-on for Android (com.google.android.maps, not served): moves and
// zooms its map view, at once (there is no animation).
package com.google.android.maps;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void animateTo(GeoPoint point) {
        setCenter(point);
    }

    public void setCenter(GeoPoint point) {
        mapView.moveTo(point, mapView.getZoomLevel());
    }

    public int setZoom(int zoomLevel) {
        mapView.moveTo(mapView.getMapCenter(), zoomLevel);
        return mapView.getZoomLevel();
    }

    public void scrollBy(int x, int y) {
        mapView.moveTo(mapView.getProjection().fromPixels(mapView.getWidth() / 2 + x, mapView.getHeight() / 2 + y), mapView.getZoomLevel());
    }
}
