package com.calvivel.eventor.managers.data;

public interface FeedbackSingeEventListener {
    void notifyUserAboutAppFeedback();
}
