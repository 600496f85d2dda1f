/*
 * Shows the places of one delivery request on a Google map, with markers and routes between them.
 * newInstance stores the map mode, the request JSON and the current latitude and longitude as
 * string arguments. onCreate turns them into two parallel arrays of positions and names, whose
 * contents depend on the mode. onCreateView takes the map, turns on the my-location layer and
 * calls updateUI, which adds one marker per point, fits the camera around them and has getPoints
 * ask Services for the routes. Routes come back later through a TaskDone callback and are drawn
 * only while mGoogleMap is set; onDestroyView clears the map and sets it to null.
 */
package br.art.iai.mymotoboy;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.art.iai.mymotoboy.model.RequisicaoData;
import br.art.iai.mymotoboy.services.Services;
import br.art.iai.mymotoboy.services.TaskDone;
import br.art.iai.mymotoboy.util.UtilRouteParser;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MapFragment extends SupportMapFragment {

    /**
     * Bundle keys written by newInstance and read back in onCreate; the two location keys are read
     * only when the mode is negative.
     */
    private static final String ARG_REQUEST = "ARG_JSON_REQ";
    private static final String ARG_REQUEST_TYPE = "ARG_TYPE_REQ";
    private static final String ARG_LOCAL_LAT = "ARG_CUR_LOC_LAT";
    private static final String ARG_LOCAL_LONG = "ARG_CUR_LOC_LONG";

    // tipo de mapa a ser montado:
    // -1 corrida em andamento: exibe local atual + endereços
    //  0 indo retirar encomenda:
    //  1+ indo entregar encomenda:

    private int                     mTpMap;
    private RequisicaoData          mRequisicao;
    /**
     * Rebuilt on every updateUI call and given each marker position, so the camera can frame all
     * of them.
     */
    LatLngBounds.Builder            mLatLngBuilder;
    /**
     * The points to mark and route, in order. It is null when onCreate found no request or failed
     * to parse it, and then updateUI skips markers, routes and camera. When set, it always holds
     * at least two entries.
     */
    private LatLng[]                mLocationCursor;
    /**
     * Marker snippets, index-aligned with mLocationCursor; in the in-progress mode the
     * current-location entry is an empty string.
     */
    private String[]                mNames;
    private GoogleMap               mGoogleMap;

    /**
     * Latitude and longitude stay strings until onCreate parses them, so a bad value only shows up
     * there, where the catch drops all points.
     */
    public static MapFragment newInstance(int tp, String jsonreq, String lat, String lng) {
        Bundle args = new Bundle();
        args.putInt(ARG_REQUEST_TYPE, tp);
        args.putString(ARG_REQUEST, jsonreq);
        args.putString(ARG_LOCAL_LAT, lat);
        args.putString(ARG_LOCAL_LONG, lng);
        MapFragment rf = new MapFragment();
        rf.setArguments(args);

        return rf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing type reads as 0 from the Bundle, which selects the pickup leg.
        mTpMap    = getArguments().getInt(ARG_REQUEST_TYPE);

        // cria requisitcao baseado no string passado..
        String request =  getArguments().getString(ARG_REQUEST);
        if ( request == null )
            return;

        mRequisicao = new  RequisicaoData(request);
        if (mRequisicao == null )
            return;

        // prepara para criar rota montado array de posicoes...
        try {

            // montando array de locais... depende da etapa atual da corrida..
            int maxPts =
                    (mTpMap < 0) ? mRequisicao.getToPlace().length + 2 :
                            2;
            // The negative mode holds the current location, the origin and every destination. For
            // example, three destinations give 5 slots: here, origin, dest 0, dest 1, dest 2.
            // Every other mode holds exactly two points.
            mLocationCursor = new LatLng[maxPts];
            mNames = new String[maxPts];

            // In the negative mode the trip is under way, so the route starts at the device
            // location passed in and visits the origin and then every destination in order.
            if ( mTpMap < 0 ){
                String lat = getArguments().getString(ARG_LOCAL_LAT);
                String lng = getArguments().getString(ARG_LOCAL_LONG);

                mLocationCursor[0] = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
                mLocationCursor[1] = new LatLng(Double.parseDouble(mRequisicao.getFromPlace().getLat()),
                        Double.parseDouble(mRequisicao.getFromPlace().getLong()));

                mNames[0] = "";
                mNames[1] = mRequisicao.getFromPlace().getName();

                // Slot i holds destination i-2, because slots 0 and 1 are taken by the current
                // location and the origin.
                for (int i = 2; i < maxPts; i++) {
                    mLocationCursor[i] = new LatLng(Double.parseDouble(mRequisicao.getToPlace(i-2).getLat()),
                            Double.parseDouble(mRequisicao.getToPlace(i-2).getLong()));
                    mNames[i] = mRequisicao.getToPlace(i-2).getName();
                }
                // Returning here keeps the two-point cases below from overwriting the array.
                return;
            }

            // Mode 0 is the leg from the origin to the first destination.
            if (mTpMap == 0) {
                mLocationCursor[0] = new LatLng(Double.parseDouble(mRequisicao.getFromPlace().getLat()),
                        Double.parseDouble(mRequisicao.getFromPlace().getLong()));
                mLocationCursor[1] = new LatLng(Double.parseDouble(mRequisicao.getToPlace(0).getLat()),
                        Double.parseDouble(mRequisicao.getToPlace(0).getLong()));

                mNames[0] = mRequisicao.getFromPlace().getName();
                mNames[1] = mRequisicao.getToPlace(0).getName();

                return;
            }

            // Mode n of 1 or more is the leg from destination n-1 to destination n; with mode 2
            // the array becomes [dest 1, dest 2].
            mLocationCursor[0] = new LatLng(Double.parseDouble(mRequisicao.getToPlace(mTpMap-1).getLat()),
                    Double.parseDouble(mRequisicao.getToPlace(mTpMap-1).getLong()));
            mLocationCursor[1] = new LatLng(Double.parseDouble(mRequisicao.getToPlace(mTpMap).getLat()),
                    Double.parseDouble(mRequisicao.getToPlace(mTpMap).getLong()));

            mNames[0] = mRequisicao.getToPlace(mTpMap-1).getName();
            mNames[1] = mRequisicao.getToPlace(mTpMap).getName();

        } catch ( Exception e ) {
            // Any parse or index error is logged and drops the points, so the fragment is still
            // created and updateUI draws nothing.
            Log.e("MyMotoboy", "Argumento inválido ao criar fragmento."+e);
            mLocationCursor = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {
        View v= super.onCreateView(inflater, parent,
                savedInstanceState);

        // updateUI needs the map set here, since it returns at once while mGoogleMap is null.
        mGoogleMap= getMap();
        mGoogleMap.setMyLocationEnabled(true);
        updateUI();

        return(v);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the map and setting it to null makes a route reply that arrives later skip
        // drawing, through the null check in taskDone.
        mGoogleMap.clear();
        mGoogleMap = null;
    }

    /**
     * Draws markers for the current points, fits the camera and starts the route request; it does
     * nothing without a map or without points.
     */
    private void updateUI() {
        if (mGoogleMap == null) {
            return;
        }

        mLatLngBuilder = new LatLngBounds.Builder();
        if (mLocationCursor != null) {
            for( int i = 0; i < mLocationCursor.length; i++ )
            {
                MarkerOptions lMarkerOptions = new MarkerOptions()
                        .position(mLocationCursor[i]);

                // In the negative mode, index 0 is yellow with title mmtboy_aqui, the last index
                // is green, index 1 is red with mmtboy_end_ret and the rest are azure;
                // destinations are titled mmtboy_destino plus i-1. With five points, i=2 reads
                // "1:" and i=4 is green "3:". The last-index test comes before the index-1 test,
                // so with only two points the origin marker is green. In other modes index 0 is
                // red with mmtboy_de and index 1 is green with mmtboy_para.
                lMarkerOptions = (mTpMap < 0) ?
                        (i == 0) ? lMarkerOptions
                                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW))
                                    .title(getResources().getString(R.string.mmtboy_aqui)) :
                                (mLocationCursor.length - 1 == i) ? lMarkerOptions
                                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
                                        .title(getResources().getString(R.string.mmtboy_destino) + " " + (i-1) + ":") :
                                        (1 == i) ? lMarkerOptions
                                                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                                                .title(getResources().getString(R.string.mmtboy_end_ret)) :
                                                lMarkerOptions
                                                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
                                                        .title(getResources().getString(R.string.mmtboy_destino) + " " + (i - 1) + ":") :
                        (i == 0) ? lMarkerOptions
                                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                                    .title(getResources().getString(R.string.mmtboy_de)) :
                                lMarkerOptions
                                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
                                        .title(getResources().getString(R.string.mmtboy_para));


                lMarkerOptions = lMarkerOptions
                                    .snippet(mNames[i])
                                    .visible(true);
                mGoogleMap.addMarker(lMarkerOptions);
                mLatLngBuilder.include(mLocationCursor[i]);
            }
            // The route request runs asynchronously, so markers and camera are in place before any
            // polyline arrives.
            getPoints();
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            // The bounds are fitted into 95 percent of the display size with 30 pixels of padding;
            // for example, a 1080 by 1920 display gives a 1026 by 1824 box. The builder holds all
            // marker points, at least two.
            CameraUpdate movement =
                    CameraUpdateFactory.newLatLngBounds( mLatLngBuilder.build(),
                            (display.getWidth()*95)/100, (display.getHeight()*95)/100, 30 );
            mGoogleMap.moveCamera(movement);
        }
    }

    /** Requests the routes between the points and draws them on the map. */
    private void getPoints(){
        // Services hands taskDone a String array with one JSON route reply per element; a null
        // result draws nothing.
        TaskDone td = new TaskDone() {
            @Override
            public void taskDone(Object result) {
                // A reply after onDestroyView finds no map to draw on.
                if(result!=null && mGoogleMap!=null) {
                    // Each reply adds at most one polyline.
                    int maxPts = ((String []) result).length;
                    JSONObject[] jo = new JSONObject[maxPts];
                    for( int k = 0; k < maxPts; k++ ) {
                        PolylineOptions lineOptions = null;
                        List<List<HashMap<String, String>>> rotas;
                        try {
                            // A parse failure returns from taskDone, so replies after it are not
                            // drawn, while polylines from earlier replies stay on the map.
                            jo[k] = new JSONObject(((String[]) result)[k]);
                            UtilRouteParser parser = new UtilRouteParser();
                            rotas = parser.parse(jo[k]);
                        } catch (Exception e) {
                            Log.e("MyMotoboy", "Erro ao parsar rota" + e);
                            return;
                        }
                        ArrayList<LatLng> points = null;

                        // lineOptions is replaced for each route, so the polyline added after this
                        // loop is the one built from the last route. With no route, none is added.
                        for (int i = 0; i < rotas.size(); i++) {
                            points = new ArrayList<LatLng>();
                            lineOptions = new PolylineOptions();
                            List<HashMap<String, String>> path = rotas.get(i);
                            for (int j = 0; j < path.size(); j++) {
                                HashMap<String, String> point = path.get(j);
                                // Each path point is a map whose string "lat" and "lng" entries
                                // are parsed to doubles.
                                double lat = Double.parseDouble(point.get("lat"));
                                double lng = Double.parseDouble(point.get("lng"));
                                LatLng position = new LatLng(lat, lng);
                                points.add(position);
                            }
                            lineOptions.addAll(points);
                            lineOptions.width(5);
                            lineOptions.color(Color.BLUE);
                        }
                        if (lineOptions != null)
                            mGoogleMap.addPolyline(lineOptions);
                    }
                }
            }
        };

        // mLocationCursor is passed in its ordered form, and the callback draws the replies in the
        // order they come in the result array.
        Services.getInstance(getActivity().getApplicationContext()).getRoute(getActivity(), td, mLocationCursor);
    }
}
