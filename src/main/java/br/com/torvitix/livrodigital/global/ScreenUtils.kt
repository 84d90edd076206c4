package br.com.torvitix.livrodigital.global

import android.content.res.Resources

class ScreenUtils {

    /**
     * A screen whose smallest width is under 600dp counts as a phone; larger ones as tablets.
     */
    fun isPhone(resources: Resources): Boolean {
        return resources.configuration.smallestScreenWidthDp < 600
    }
}
