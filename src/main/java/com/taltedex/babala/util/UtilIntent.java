package com.taltedex.babala.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class UtilIntent {

    /** Starts cls with bundle as its extras. */
    public static void intentDIY(Context context, Class<?> cls, Bundle bundle) {
        context.startActivity(new Intent(context, cls).putExtras(bundle));
    }
}
