/*
 * Runs the subscriber sign-up form: it fills the country and subscription spinners from resource
 * arrays, enables the sign-up button only while the terms box is checked, and on a tap
 * form-encodes every field into a POST body for the signup command. A background task posts it and
 * reads the reply with the login parser, since the reply has the same authtoken/error shape. On
 * success the token is stored as login stores it and control passes to
 * SubscriptionUtil.signUpSuccessful; otherwise the server's error, or a generic message when the
 * request or parse failed, appears in a dialog.
 */
package com.welvinia.channelapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParserException;

public class SignUpActivity extends Activity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_up_activity);

        // Only a warning; the form stays usable and an offline submit ends in the generic error
        // dialog.
        if (!Connectivity.isConnected(getApplicationContext())) {
            /* Display Toast */
            Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setText("Internet connection not found.");
            toast.show();
        }

        final EditText usernameInput = findViewById(R.id.usernameInput);
        // Puts the cursor in the first field when the screen opens.
        usernameInput.requestFocus();
        final EditText emailInput = findViewById(R.id.emailInput);
        final EditText passwordInput = findViewById(R.id.passwordInput);
        final EditText password2Input = findViewById(R.id.password2Input);
        final EditText fnameInput = findViewById(R.id.fnameInput);
        final EditText lnameInput = findViewById(R.id.lnameInput);
        final EditText addressInput = findViewById(R.id.addressInput);
        final EditText zipInput = findViewById(R.id.zipInput);
        final EditText cardInput = findViewById(R.id.cardInput);
        final EditText expirationInput = findViewById(R.id.expirationInput);
        final EditText cvvInput = findViewById(R.id.cvvInput);

        // Country Spinner
        final Spinner countryInput = findViewById(R.id.countryInput);
        // The spinner shows country_values, but the body sends the entry at the same position in
        // country_keys, so the two arrays must stay aligned.
        ArrayAdapter<CharSequence> countryAdapter = ArrayAdapter.createFromResource(this, R.array.country_values, android.R.layout.simple_spinner_item);
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countryInput.setAdapter(countryAdapter);

        // Subscription Spinner
        final Spinner subscriptionInput = findViewById(R.id.subscriptionInput);
        // Likewise subscription_titles are shown while subscription_ids supplies the value sent
        // for the chosen position.
        ArrayAdapter<CharSequence> subscriptionAdapter = ArrayAdapter.createFromResource(this, R.array.subscription_titles, android.R.layout.simple_spinner_item);
        subscriptionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        subscriptionInput.setAdapter(subscriptionAdapter);

        // Terms Checkbox/Signup button
        final CheckBox termsInput = findViewById(R.id.termsInput);
        final Button signupButton = findViewById(R.id.signupButton);
        termsInput.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The button follows the box, so submitting needs the terms checked; until the box
                // first changes, the button keeps whatever enabled state the layout gives it.
                signupButton.setEnabled(isChecked);
            }
        });

        // Signup button listener
        signupButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // As with login, command and site ID go in the query string and the form fields in
                // the body.
                String url = getString(R.string.iwsBaseUrl) + "?cmd=signup&Type=subscriber&SiteID=" + getString(R.string.iwsSiteID);

                // Send input data in the request body
                String params = "";
                try {
                    String[] subscription_ids = getResources().getStringArray(R.array.subscription_ids);
                    // Choosing the third title (position 2) sends
                    // SubscriptionID=subscription_ids[2]; an ids array shorter than the titles
                    // array would throw here.
                    params += "SubscriptionID=" + URLEncoder.encode(subscription_ids[subscriptionInput.getSelectedItemPosition()], "utf-8");
                    params += "&Username=" + URLEncoder.encode(usernameInput.getText().toString(), "utf-8");
                    params += "&Email=" + URLEncoder.encode(emailInput.getText().toString(), "utf-8");
                    params += "&Password=" + URLEncoder.encode(passwordInput.getText().toString(), "utf-8");
                    params += "&Password2=" + URLEncoder.encode(password2Input.getText().toString(), "utf-8");
                    params += "&FName=" + URLEncoder.encode(fnameInput.getText().toString(), "utf-8");
                    params += "&LName=" + URLEncoder.encode(lnameInput.getText().toString(), "utf-8");
                    params += "&Address=" + URLEncoder.encode(addressInput.getText().toString(), "utf-8");
                    String[] country_keys = getResources().getStringArray(R.array.country_keys);
                    params += "&Country=" + URLEncoder.encode(country_keys[countryInput.getSelectedItemPosition()], "utf-8");
                    params += "&Zip=" + URLEncoder.encode(zipInput.getText().toString(), "utf-8");
                    params += "&CardNumber=" + URLEncoder.encode(cardInput.getText().toString(), "utf-8");
                    params += "&ExpirationDate=" + URLEncoder.encode(expirationInput.getText().toString(), "utf-8");
                    // Each value is URL-encoded, so an address such as "12 Main St #4" is sent as
                    // "12+Main+St+%234".
                    params += "&SecurityCode=" + URLEncoder.encode(cvvInput.getText().toString(), "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Add terms parameter
                if (termsInput.isChecked()) {
                    params += "&Terms=1";
                }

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
            // Download and parse failures are logged and leave response null, which onPostExecute
            // maps to the sign-up error message.
            try {
                stream = XmlDownloader.postStream(request[0], request[1]);
                response = parser.parse(stream);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } finally {
                // Closed whether or not parsing threw; a failed postStream leaves the stream null.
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
            // Download or parsing failed
            if (loginResponse == null) {
                // An empty token sends the null case down the error branch below with this
                // message.
                loginResponse = new LoginResponse("", "Unable to sign up. Please try again.");
            }

            String authToken = loginResponse.getAuthToken();
            String error = loginResponse.getError();

            // A non-empty token counts as success and is stored in the same preferences file and
            // key that login uses.
            if (!authToken.equals("")) {
                // Save authtoken to shared preferences
                SharedPreferences.Editor editor = getSharedPreferences("Subscription", MODE_PRIVATE).edit();
                editor.putString("AuthToken", authToken);
                // commit writes synchronously, so the token is saved before signUpSuccessful runs.
                editor.commit();

                // Open subscription activity
                SubscriptionUtil.signUpSuccessful(SignUpActivity.this);
            } else {
                // Show error message
                AlertDialog.Builder builder = new AlertDialog.Builder(SignUpActivity.this);
                builder.setTitle("Sign Up Error");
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
