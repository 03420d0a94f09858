package kz.valdevik.game

import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import kz.valdevik.game.data.Words

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Words.init runs before setContent, so Words is set up before the UI is built.
        Words.init(this)
        // isForceDarkAllowed exists only from API 29 (Q), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Подстраховка против Dark-Theme-алгоритма, если когда-либо
            // попробует включиться
            window.decorView.isForceDarkAllowed = false
        }
        setContent { ValdevikRoot() }
    }
}
