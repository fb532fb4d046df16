/*
 * Callback interface: implementers receive a Song for active data and the play UI, plus two
 * argument-free notifications.
 */
package com.evtedor.arosiring;

import com.evtedor.arosiring.Entities.Song;

public interface ServiceCallbacks {

    public void setActiveSongData(Song song);
    public void setPlayUI(Song song);
    public void setMoreSong();
    public void setAd();
}
