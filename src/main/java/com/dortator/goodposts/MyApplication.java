package com.dortator.goodposts;

import com.jalrania.dortatorFramework.dortatorApplication;

public class MyApplication extends dortatorApplication {
    /**
     * This runs after dortatorApplication's constructor, so these values replace its defaults.
     */
    public MyApplication() {
        showDebug = false;

        // api Url 설정
        setApiUrl( "https://api-two.example" );

        language = "korean";
    }
}
