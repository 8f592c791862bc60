package com.dortator.goodposts;

import com.jalrania.dortatorFramework.dortatorApplication;

public class MyApplication extends dortatorApplication {
    /**
     * This runs after dortatorApplication's constructor, so these values replace its defaults.
     */
    public MyApplication() {
        showDebug = false;

        // api Url 설정 (the system property goodposts.apiUrl points it elsewhere, e.g. at a test server)
        setApiUrl( System.getProperty("goodposts.apiUrl", "https://api-two.example") );

        language = "korean";
    }
}
