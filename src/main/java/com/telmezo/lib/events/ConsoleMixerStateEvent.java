/*
 * Event carrying a console mixer state, compared through the state's own equals.
 */
package com.telmezo.lib.events;

import com.telmezo.lib.audio.console.ConsoleMixerState;

public class ConsoleMixerStateEvent {
    private final ConsoleMixerState _state;
    
    public ConsoleMixerStateEvent(ConsoleMixerState state) {
        _state = state;
    }
    
    public ConsoleMixerState getState() {
        return _state;
    }
    
    @Override
    public boolean equals(Object other) {
        if(other instanceof ConsoleMixerStateEvent) {
            // The cast selects the typed overload below, so both equals methods follow one rule.
            return this.equals((ConsoleMixerStateEvent)other);
        }
        
        return false;
    }
    
    public boolean equals(ConsoleMixerStateEvent other) {
        // A null state never matches anything, not even another event whose state is also null.
        return _state != null && _state.equals(other._state);
    }
}
