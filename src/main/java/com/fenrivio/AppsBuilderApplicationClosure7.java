package com.fenrivio;

class AppsBuilderApplicationClosure7 implements AppsBuilderApplication.OnSuccessListener {
    final AppsBuilderApplication.OnJobCompleteListener callback;
    final AppsBuilderApplication application;
    
    AppsBuilderApplicationClosure7(AppsBuilderApplication application, AppsBuilderApplication.OnJobCompleteListener callback) {
        this.application = application;
        this.callback = callback;
    }
    
    public void callback(boolean success) {
        callback.callback(AppsBuilderApplication.ABResult.SUCCESS);
    }
}
