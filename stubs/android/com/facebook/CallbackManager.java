// Stands in for the Facebook SDK's CallbackManager: the host activity hands it its activity results.
// The sign-in stand-in opens no Facebook screen, so no result is ever Facebook's.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
