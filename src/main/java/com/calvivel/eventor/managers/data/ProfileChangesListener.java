package com.calvivel.eventor.managers.data;

import com.calvivel.eventor.model.Profile;

public interface ProfileChangesListener {
    void onProfileUpdated(Profile updatedProfile);
}
