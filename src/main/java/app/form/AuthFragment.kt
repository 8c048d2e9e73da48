/*
 * Shows the auth screen layout and binds its logo, email field, login button and relogin text to
 * fields once the view exists. Each start of the fragment calls the empty open onStartHook, so
 * subclasses can add start-up work without overriding onStart.
 */
package app.form

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.qualelia.footballsession.goalkeeper.R

/**
 * A simple [Fragment] subclass.
 */
open class AuthFragment : Fragment() {

    /**
     * These lateinit fields are assigned only in onViewCreated; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var logoView: ImageView
    lateinit var emailField: EditText
    lateinit var loginButton: Button
    lateinit var reloginText: TextView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.ft_auth_screen, container, false)
    }

    override fun onStart() {
        super.onStart()
        onStartHook()
    }

    /**
     * Runs after super.onStart on every start, which comes after onViewCreated, so the bound views
     * are usable here.
     */
    open fun onStartHook() {

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        logoView = view.findViewById(R.id.iv_logo)
        // emailField is the email input of the auth layout.
        emailField = view.findViewById(R.id.et_email)
        loginButton = view.findViewById(R.id.btn_login)
        val errorText = view.findViewById<TextView>(R.id.tv_error)
        reloginText = view.findViewById(R.id.tv_relogin)
    }

}
