// Stand-in for the view accessors that the Kotlin Android Extensions plugin generated from layout
// activity_main_menu2 (the plugin cannot run under kotlin-maven-plugin): each one looks its view
// up by id on the activity.
package kotlinx.android.synthetic.main.activity_main_menu2

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import dz.badis.tech.ostadi.R

val Activity.imageView2: ImageView get() = findViewById<ImageView>(R.id.imageView2)

val Activity.lessonToggle: TextView get() = findViewById<TextView>(R.id.lessonToggle)

val Activity.exoToggle: TextView get() = findViewById<TextView>(R.id.exoToggle)

val Activity.firstText: TextView get() = findViewById<TextView>(R.id.firstText)

val Activity.secondText: TextView get() = findViewById<TextView>(R.id.secondText)

val Activity.thirdText: TextView get() = findViewById<TextView>(R.id.thirdText)

val Activity.forthText: TextView get() = findViewById<TextView>(R.id.forthText)

val Activity.text_setting: TextView get() = findViewById<TextView>(R.id.text_setting)

val Activity.bem: CardView get() = findViewById<CardView>(R.id.bem)
