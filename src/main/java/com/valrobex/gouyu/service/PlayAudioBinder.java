package com.valrobex.gouyu.service;

import android.os.Binder;

/** Hands the bound PlayAudioService to its clients, as binder.service or binder.getService(). */
public class PlayAudioBinder extends Binder {
    private final PlayAudioService service;

    public PlayAudioBinder(PlayAudioService service) {
        this.service = service;
    }

    public PlayAudioService getService() {
        return service;
    }
}
