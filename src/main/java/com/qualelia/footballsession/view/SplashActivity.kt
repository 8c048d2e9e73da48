/*
 * Launch screen that decides which screen comes first. When opened from a link with a host and at
 * least one path segment, it logs in with that segment and routes once the login callback reports.
 * Otherwise it routes after a fixed 2000 ms delay, and UserManager.routeToScreen picks the target
 * in both cases.
 */
package com.qualelia.footballsession.view

import android.os.Bundle
import android.os.Handler
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import app.loader.FootballApi
import app.loader.UserManager

import com.qualelia.footballsession.goalkeeper.R

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val data = intent.data

        if (data != null && data.host != null && data.pathSegments.isNotEmpty()) {

            val host = data.host
            // The first path segment of the link is used as the login pin; a link without one
            // starts as a plain launch does.
            val pin = data.pathSegments[0]

            if (host != null) {
                FootballApi.loginApi.login(pin, object : FootballApi.ResultCallback<Any>() {
                    // On failure the token is cleared and the message is shown before routing, so
                    // routing sees no token. On success the token is left untouched here.
                    override fun onFailure(success: Boolean, message: String, code: Int) {
                        if(!success) {
                            UserManager.token = null
                            Toast.makeText(this@SplashActivity, message, Toast.LENGTH_SHORT).show()
                        }
                        UserManager.routeToScreen(this@SplashActivity)
                    }
                })
            }

        } else {
            // Handler() binds to this thread's looper, which is the main thread here, so routing
            // runs on the UI thread two seconds after creation.
            Handler().postDelayed({
                UserManager.routeToScreen(this@SplashActivity)
            }, 2000)
        }

    }

}
