// Stand-in for the SMS gateway client that RegisterActivity calls (sms.SmsClient). No gateway can
// be had here: sendCode delivers the message to the log and standard output, where the person
// signing in reads the code.
package sms;

import android.util.Log;

public class SmsClient {
	public void sendCode(String phone, String code, int template) {
		String message = "SMS to " + phone + " (template " + template + "): code " + code;
		Log.i("SmsClient", message);
		System.out.println(message);
	}
}
