package com.telmezo.lib.waveform;

import android.util.Pair;

import com.telmezo.lib.api.ApiCallbackBase;
import com.telmezo.lib.api.ApiError;
import com.telmezo.lib.api.ApiManager;

public class WaveformRemoteProvider extends WaveformBaseProvider {

    /**
     * Amount of points kept in the waveform
     */
    private static final int WAVEFORM_SIZE = 870;

    /**
     * Episode id of this waveform
     */
    private final int _episodeId;

    /**
     * Constructor
     */
    public WaveformRemoteProvider(ApiManager api, int episodeId) {
        // The waveform stays at 870 zeros until the callback registered by _load arrives.
        super(WAVEFORM_SIZE);
        
        this._episodeId = episodeId;
        this._load(api, episodeId);
    }
    
    /**
     * Get episode id of this waveform
     * 
     * @return Episode id
     */
    public int getEpisodeId() {
        return _episodeId;
    }
    
    @Override
    public Pair<double[], boolean[]> getScaledPoints(int size) {
        // Scales the stored slot order, not the getPoints order, and returns all actives as false.
        // A copy is scaled: when size is 870, interpolate returns the array it is given, which
        // normalize rescales in place.
        double[] scaled = WaveformUtil.normalize(WaveformUtil.interpolate(_points.clone(), size));
        boolean[] actives = new boolean[size];
        return new Pair<double[], boolean[]>(scaled, actives);
    }
    
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof WaveformRemoteProvider)
            return equals((WaveformRemoteProvider)obj);
        
        return false;
    }
    
    /**
     * Identity is the episode id alone; two providers for one episode are equal whatever points
     * they hold.
     */
    public boolean equals(WaveformRemoteProvider obj) {
        return obj != null && _episodeId == obj._episodeId;
    }
    
    @Override
    public int hashCode() {
        return _episodeId;
    }
    
    @Override
    public String toString() {
        return getClass().getName() + " (episode id: " + _episodeId + ")";
    }
    
    /*
     * PRIVATE
     */
    
    /**
     * Load the remote waveform
     * 
     * @param api
     * @param episodeId
     */
    private void _load(ApiManager api, int episodeId) {
        // Every outcome ends in _setPoints: failure and abort both fall back to a synthesized
        // waveform.
        api.getEpisodeWaveform(episodeId).notify(new ApiCallbackBase<double[]>() {
            
            @Override
            public void onSuccess(double[] data) {
                _onLoadSuccess(data);
            }
            
            @Override
            public void onFailure(ApiError e) {
                _onLoadFailure();
            }
            
            @Override
            public void onAbort() {
                _onLoadFailure();
            }
        });
    }

    /**
     * Called on waveform load success
     * 
     * @param points
     */
    private void _onLoadSuccess(double[] points) {
        // All loaded points are inactive, so none of them reach storage.
        this._setPoints(points, new boolean[points.length]);
    }
    
    /**
     * Called on waveform load failure: replaces the waveform with a synthesized one
     */
    private void _onLoadFailure() {
        double[] points = WaveformUtil.generateSyn(WAVEFORM_SIZE);
        // normalize works in place, so points and its normalized result are the same array and the
        // lengths match.
        this._setPoints(WaveformUtil.normalize(points), new boolean[points.length]);
    }
}
