/*
 * Runs the subscriber login screen: a button tap form-encodes the typed username and password and
 * posts them to the login command on a background task, which parses the XML reply into a
 * LoginResponse. Back on the UI thread, a non-empty token is stored in the "Subscription"
 * preferences and the category list opens as a fresh task; otherwise the server's error is shown
 * in a dialog. The button is hidden and a progress bar shown while the request runs, and the
 * result handler reverses that.
 */
package com.welvinia.channelapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParserException;

public class LoginActivity extends Activity {
    private Button loginButton;
    private ProgressBar progressBar;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        loginButton = findViewById(R.id.loginButton);
        progressBar = findViewById(R.id.progressBar);

        // The connectivity check only warns; the form stays usable and an offline attempt later
        // ends in the generic error dialog.
        if (!Connectivity.isConnected(getApplicationContext())) {
             /* Display Toast */
            Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setText("Internet connection not found.");
            toast.show();
        }

        final EditText usernameInput = findViewById(R.id.usernameInput);
        final EditText passwordInput = findViewById(R.id.passwordInput);

        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The command, account type and site ID go in the query string, while the
                // credentials go in the POST body built below.
                String url = getString(R.string.iwsBaseUrl) + "?cmd=login&Type=subscriber&SiteID=" + getString(R.string.iwsSiteID);

                // Send username and password in the request body
                String params = "";
                // URLEncoder produces form-encoded text, so a username like "a b&c" is sent as
                // "a+b%26c" and cannot break the field boundaries; UTF-8 exists on every Java
                // platform, so the catch is not expected to run.
                try {
                    params += "Username=" + URLEncoder.encode(usernameInput.getText().toString(), "utf-8");
                    params += "&Password=" + URLEncoder.encode(passwordInput.getText().toString(), "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Hiding the button until onPostExecute restores it keeps a second tap from
                // starting another request.
                loginButton.setVisibility(View.GONE);
                LoginActivity.this.progressBar.setVisibility(View.VISIBLE);
                // The URL and body arrive in doInBackground as request[0] and request[1].
                new DownloadXmlTask().execute(url, params);
            }
        });
    }

    private class DownloadXmlTask extends AsyncTask<String, Void, LoginResponse> {
        @Override
        protected LoginResponse doInBackground(String... request) {
            LoginXmlParser parser = new LoginXmlParser();
            InputStream stream = null;
            LoginResponse response = null;
            // Any download or parse failure is only logged, leaving response null for
            // onPostExecute to turn into a generic error.
            try {
                stream = XmlDownloader.postStream(request[0], request[1]);
                response = parser.parse(stream);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } finally {
                // The stream is closed whether parsing succeeded or threw; a throwing postStream
                // leaves it null, hence the check.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(LoginResponse loginResponse) {
            // onPostExecute runs on the UI thread, so it can touch the views before branching on
            // the result.
            loginButton.setVisibility(View.VISIBLE);
            LoginActivity.this.progressBar.setVisibility(View.GONE);

            // Download or parsing failed
            if (loginResponse == null) {
                loginResponse = new LoginResponse("", "Unable to log in. Please try again.");
            }

            String authToken = loginResponse.getAuthToken();
            String error = loginResponse.getError();

            // An empty token means failure: a reply holding only <error>Bad password</error>
            // parses to token "" and shows "Bad password".
            if (!authToken.equals("")) {
                // Save authtoken to shared preferences
                SharedPreferences.Editor editor = getSharedPreferences("Subscription", MODE_PRIVATE).edit();
                editor.putString("AuthToken", authToken);
                // commit writes synchronously, so the token is saved before the next screen
                // starts.
                editor.commit();

                // Open CategoryListActivity
                Intent categoryListIntent = new Intent(getApplicationContext(), CategoryListActivity.class);
                categoryListIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // NEW_TASK with CLEAR_TASK discards the current task, so Back from the category
                // list does not return here.
                categoryListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                LoginActivity.this.startActivity(categoryListIntent);
            } else {
                // Show error message
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                builder.setTitle("Login Error");
                builder.setMessage(error);
                builder.setCancelable(true);
                builder.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }
}
