// Stand-in for firebase-jobdispatcher's JobParameters: what a job was scheduled with.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public interface JobParameters {
    String getService();

    String getTag();

    Bundle getExtras();
}
