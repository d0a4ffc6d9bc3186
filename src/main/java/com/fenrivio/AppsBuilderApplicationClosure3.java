package com.fenrivio;

class AppsBuilderApplicationClosure3 implements Runnable {
    final AppsBuilderApplication application;
    final AppsBuilderApplication.OnJobCompleteListener callback;
    
    AppsBuilderApplicationClosure3(AppsBuilderApplication application, AppsBuilderApplication.OnJobCompleteListener callback) {
        this.application = application;
        this.callback = callback;
    }
    
    public void run() {
        application.setMailingListRegistered(true);
        callback.callback(AppsBuilderApplication.ABResult.SUCCESS);
    }

}
