/*
 * Lets the user send the app's default log file by email with an optional comment. Pressing the
 * button builds an ACTION_SEND intent with a timestamped subject. The trimmed comment is added as
 * text when it is not empty, and the log file is attached through a FileProvider URI. A chooser
 * then opens. If no activity can handle the intent, a toast is shown instead.
 */
package est.taxi.android.ui.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import est.taxi.android.R;
import est.taxi.android.log.Logger;

import java.text.SimpleDateFormat;

public class SendLogsFragment extends BaseSearchFragment {

    public static SendLogsFragment newInstance() {
        return new SendLogsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_send_logs, container, false);
        EditText commentEdit = (EditText) view.findViewById(R.id.etComment);
        Button btnSendLogs = (Button) view.findViewById(R.id.btnSendLogs);
        btnSendLogs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pattern gives local date and time as yyyy-MM-dd HH:mm:ss, where the quoted
                // space is a literal space between date and time.
                String subject = "Логи " + new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss").format(System.currentTimeMillis());

                Intent emailInt = new Intent(android.content.Intent.ACTION_SEND);
                emailInt.setType("plain/text");

                emailInt.putExtra(Intent.EXTRA_EMAIL, new String[]{"logs@mail.example"});
                emailInt.putExtra(Intent.EXTRA_SUBJECT, subject);
                // The comment is trimmed before the check, so a whitespace-only comment adds no
                // body text.
                if (!commentEdit.getText().toString().trim().equals(new String(""))) emailInt.putExtra(Intent.EXTRA_TEXT, commentEdit.getText().toString().trim());

                Logger.debug("mail", "onClick: " + Logger.getDefaultLogFile().getPath() +
                        " " + Logger.getDefaultLogFile().getName());

                // The authority string must match a FileProvider declared for the app, or
                // getUriForFile throws IllegalArgumentException; the content URI is what lets the
                // mail app read the private log file.
                Uri uri = FileProvider.getUriForFile(
                        getAct(),
                        "est.taxi.android.provider",
                        Logger.getDefaultLogFile());

                emailInt.putExtra(Intent.EXTRA_STREAM, uri);

                // startActivity throws ActivityNotFoundException when nothing can handle the
                // chooser intent; this is caught and reported with a short toast.
                try {
                    getAct().startActivity(Intent.createChooser(emailInt, "Send mail..."));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(getAct(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        return view;
    }

    @Override
    public String getScreenName() {
        return "FSendLogs";
    }
}
