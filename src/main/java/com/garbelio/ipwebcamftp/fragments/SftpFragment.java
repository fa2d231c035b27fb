/*
 * Builds the settings screen for an SFTP upload target and sets up key-based login on that server.
 * Host, port, user and upload directory are read from and written to row 0 of `tokenStorage`; the
 * save/load options can replace that storage with a saved entry, which rebuilds the screen. The
 * Authenticate item prepares a JSch session and hands it to `CopyIdTask`. In the background, that
 * task creates an RSA key pair if none is stored, adds the public key to the server's
 * `.ssh/authorized_keys`, and then proves a fresh key-only session works. `serialize` turns the
 * current row into JSON and passes it through `TokenEncryption.encrypt`.
 */
package com.garbelio.ipwebcamftp.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.garbelio.commontools.AsyncTaskUi;
import com.garbelio.commontools.JsonNestedStorage;
import com.garbelio.commontools.JsonStaticStorage;
import com.garbelio.commontools.StaticStorage;
import com.garbelio.commontools.StorageKey;
import com.garbelio.commontools.StorageKeys;
import com.garbelio.ipwebcamftp.Consts;
import com.garbelio.ipwebcamftp.MutableHolder;
import com.garbelio.ipwebcamftp.MyUserInfo;
import com.garbelio.ipwebcamftp.PrefFragment;
import com.garbelio.ipwebcamftp.R;
import com.garbelio.ipwebcamftp.TokenEncryption;
import com.garbelio.ipwebcamftp.props.StorageProp;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONException;

public class SftpFragment extends PrefFragment {
    /**
     * Serves as the default value of the `tt` entry in `JsonDescriptor`, so a record built from
     * defaults is tagged with this string.
     */
    static final public String type = "sftp";
    private PreferenceScreen uploadDir;
    public static final StorageKey<Integer> SftpPort = StorageKeys.Integer();
    public static final StorageKey<String> SftpHost = StorageKeys.String();
    public static final StorageKey<String> SftpUser = StorageKeys.String();
    public static final StorageKey<String> SftpWorkingDir = StorageKeys.String();
    public static final StorageKey<String> TokenType = StorageKeys.String();
    /**
     * Each entry is a triple of JSON name, storage key and default value; a record built from
     * defaults has port 22 and empty host, user and working directory. An empty working directory
     * means the login directory: it is shown as the home directory and `checkConnection` skips the
     * `cd`.
     */
    @SuppressWarnings("unchecked")
    public static final StaticStorage JsonDescriptor = StaticStorage.createFromArray(null, new Object[]{
            "port", SftpPort, 22,
            "host", SftpHost, "",
            "user", SftpUser, "",
            "workdir", SftpWorkingDir, "",
            "tt", TokenType, type,

    }, JsonStaticStorage.JsonKeys);

    // saved sftps data
    public static final StorageKey<String> SavedNameKey = StorageKeys.String();
    /**
     * Nests one complete `JsonDescriptor` record inside a saved entry, so a saved entry carries
     * every field of the current config.
     */
    public static final JsonNestedStorage SavedDataKey = new JsonNestedStorage(null, JsonDescriptor);
    /**
     * A saved entry pairs a display name (see `getCurrentName`) with the nested config record.
     */
    @SuppressWarnings("unchecked")
    final static StaticStorage SavedSftpDescriptor = StaticStorage.createFromArray(null, new Object[]{
            "name", SavedNameKey, "",
            "data", SavedDataKey, null,
    }, JsonStaticStorage.JsonKeys);

    /**
     * Holds the current config; every read and write in this class uses row 0. It starts with no
     * rows and is filled from the stored token when the screen is first built. Loading a saved
     * entry replaces the whole object.
     */
    StaticStorage tokenStorage = StaticStorage.createFromArray(null, new Object[] { }, JsonStaticStorage.equivalentKeys(JsonDescriptor));


    /**
     * Created in `createPreferenceScreen` on the thread that builds the screen. `CopyIdTask` posts
     * its dialog through it, so the screen must exist before a task runs.
     */
    private Handler uiHandler;
    <T> T getProp(StorageKey<T> key) {
        return tokenStorage.get(0, key);
    }

    private <T> void setProp(StorageKey<T> key, T val) {
        tokenStorage.set(0, key, val);
    }

    /**
     * The returned prop is bound to the `tokenStorage` object current at this call. That is why
     * `setCurrentConfig` rebuilds the screen after swapping storage: rebuilding makes the widgets
     * bind to the new object.
     */
    private <T> Consts.Prop<T> wrapProp(StorageKey<T> key) {
        return new StorageProp<T>(tokenStorage, key, 0);
    }


    /**
     * Only prepares the session; the network connect happens later in `CopyIdTask`'s background
     * work. If setup throws, the stack trace is printed and no task starts.
     */
    void runGenCopyID(Context ctx) {
        JSch jSch = new JSch();
        try {
            MyUserInfo ui = new MyUserInfo(ctx, new Handler());
            // Made empty first, so that JSch keeps the first accepted key without asking to create it.
            new File(Consts.getKnownHostsFile()).createNewFile();
            jSch.setKnownHosts(Consts.getKnownHostsFile());

            // User, host and port are read at click time; edits made afterwards do not affect this
            // session.
            Session session = jSch.getSession(getProp(SftpUser), getProp(SftpHost), getProp(SftpPort));
            Properties config = new Properties();
            // An unknown or changed host key is shown to the user, who accepts or refuses it.
            config.put("StrictHostKeyChecking", "ask");
            session.setConfig(config);
            // This `JSch` has no identity added, so public-key auth has nothing to offer here.
            // Login goes through the password path via the `UserInfo` set below.
            session.setConfig("PreferredAuthentications", "publickey,password");

            session.setUserInfo(ui);
            CopyIdTask task = new CopyIdTask(ctx);
            task.execute(session);
        } catch (JSchException | IOException e) {
            e.printStackTrace();
        }
    }


    @Override
    protected PreferenceScreen createPreferenceScreen(final Context ctx) {
        // Initializes only an empty storage, so a config loaded through `setCurrentConfig` is not
        // overwritten when the screen is rebuilt.
        if(tokenStorage.count() == 0) {
            initializeFromToken(getActivity(), tokenStorage, JsonDescriptor);
        }

        uiHandler = new Handler();
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(ctx);
        PreferenceCategory sftpCat = new PreferenceCategory(ctx);
        sftpCat.setTitle(R.string.sftp_upload);
        root.addPreference(sftpCat);
        {
            sftpCat.addPreference(createTextEntryField(ctx, R.string.sftp_host, R.string.enter_sftp_hostname, InputType.TYPE_CLASS_TEXT, wrapProp(SftpHost)));
        }
        {
            PrefFragment.OnSelected<EditTextPreference, Integer> notify = new PrefFragment.OnSelected<EditTextPreference, Integer>() {
                @Override
                public void onSelected(EditTextPreference sender, Integer selected, int index, String caption, boolean initial) {
                    // The initial callback only sets the summary; only a real edit writes the port
                    // back into storage.
                    if (!initial) {
                        setProp(SftpPort, selected);
                    }
                    sender.setSummary(selected.toString());
                }
            };
            sftpCat.addPreference(createIntPref(R.string.sftp_port, -1, R.string.sftp_port_desc, InputType.TYPE_CLASS_NUMBER, wrapProp(SftpPort), notify));
        }
        {
            sftpCat.addPreference(createTextEntryField(ctx, R.string.sftp_username, R.string.enter_ftp_username, InputType.TYPE_CLASS_TEXT, wrapProp(SftpUser)));
        }
        {
            uploadDir = createTextEntryField(ctx, R.string.sftp_upload_dir, R.string.enter_sftp_dir, InputType.TYPE_CLASS_TEXT, wrapProp(SftpWorkingDir), new PrefFragment.IStringDisplay() {
                @Override
                public String display(Object o) {
                    // An empty directory is displayed as the home-directory label rather than a
                    // blank summary.
                    return "".equals(o) ? ctx.getString(R.string.home_directory) : o.toString();
                }
            });
            sftpCat.addPreference(uploadDir);

        }
        {
            sftpCat.addPreference(createIntentPref(R.string.authenticate, R.string.authenticate_desc, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    runGenCopyID(ctx);
                    // Returning false leaves the click unmarked as handled; the work runs in
                    // `runGenCopyID`.
                    return false;
                }
            }));
        }
        {
            sftpCat.addPreference(createIntentPref(R.string.destroy_id, -1, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new AlertDialog.Builder(ctx).setMessage(R.string.destroy_id_confirm).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clears both key props. The private key is the one `doInBackground`
                            // checks before deciding whether to generate a new pair.
                            Consts.RsaPubKey.set("");
                            Consts.RsaPrivKey.set("");
                        }
                    }).setNegativeButton(R.string.no, null).show();

                    return false;
                }
            }));
        }
        addSaveLoadOptions(sftpCat, new ISaveProvider() {
            @Override
            public StaticStorage getSavedDataDescriptor() {
                return SavedSftpDescriptor;
            }

            @Override
            public Consts.PropBase<String> getSavedStorage() {
                return Consts.SavedSftp;
            }

            @Override
            public StaticStorage getCurrentConfig() {
                return tokenStorage;
            }

            @Override
            public void setCurrentConfig(StaticStorage cfg) {
                // Swaps the storage first, then rebuilds the screen so every wrapped prop rebinds
                // to `cfg`.
                SftpFragment.this.tokenStorage = cfg;
                SftpFragment.this.setPreferenceScreen(SftpFragment.this.createPreferenceScreen(SftpFragment.this.getActivity()));
            }

            @Override
            public String getCurrentName() {
                // For example, user `u`, host `h`, directory `d` and port 2222 give the name
                // `u@h:d -p 2222`.
                return tokenStorage.<String>get(0, SftpUser) + "@" + tokenStorage.get(0, SftpHost) + ":" + tokenStorage.get(0, SftpWorkingDir)
                        + " -p " + tokenStorage.get(0, SftpPort);
            }
        }
        );

        return root;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Runs the key installation off the UI thread and reports each stage as progress text. The
     * result is true only when the key is on the server and the verification session succeeded.
     */
    class CopyIdTask extends AsyncTaskUi<Session, Boolean> {
        private Context ctx;

        public CopyIdTask(Context ctx) {
            super(ctx, R.string.generating_identity);
            this.ctx = ctx;
         }

        /**
         * Keeps the message on screen for 5000 before the progress UI closes.
         */
        void error(String err) {
            setLinger(5000);
            publishProgress(err);
        }
        /**
         * Opens a separate SFTP channel for each call and closes it in `finally`. A relative path
         * resolves against the login directory. An `SftpException`, such as a missing file, yields
         * false; a `JSchException` propagates to the caller.
         */
        boolean getFile(String path, Session session, OutputStream output) throws JSchException {
            Channel channel = session.openChannel("sftp");
            channel.connect();
            ChannelSftp sftp = (ChannelSftp) channel;

            try {
                sftp.get(path, output);
                return true;
            } catch (SftpException e) {
                e.printStackTrace();
                return false;
            } finally {
                sftp.disconnect();
            }
        }

        /**
         * Writes in `APPEND` mode, so existing lines in the remote file are kept and the new bytes
         * go at the end.
         */
        boolean appendFile(String path, Session session, InputStream input) throws JSchException {
            Channel channel = session.openChannel("sftp");
            channel.connect();
            ChannelSftp sftp = (ChannelSftp) channel;
            try {
                sftp.put(input, path, ChannelSftp.APPEND);
                return true;
            } catch (SftpException e) {
                e.printStackTrace();
                return false;
            } finally {
                sftp.disconnect();
            }
        }

        /**
         * Runs a remote command and returns its output lines. It returns null when the command
         * finished with a non-zero exit status.
         */
        ArrayList<String> readData(String cmd, Session session) throws JSchException, IOException, InterruptedException {
            Channel channel = session.openChannel("exec");
            ArrayList<String> lines;
            try {
                // The stream is taken before `connect()`, so no output produced right after the
                // command starts is lost.
                BufferedReader bis = new BufferedReader(new InputStreamReader(channel.getInputStream()));
                ((ChannelExec) channel).setCommand(cmd);
                channel.connect();
                lines = new ArrayList<String>();
                String str;
                while((str = bis.readLine()) != null) {
                    lines.add(str);
                }
                // The exit status can arrive after the output's end: wait for the channel to close.
                while (!channel.isClosed()) {
                    Thread.sleep(10);
                }
            }
            finally {
                channel.disconnect();
            }
            // a command that finished with a non-zero exit status yields null
            if(channel.isClosed() && channel.getExitStatus() != 0) {
                lines = null;
            }
            return lines;
        }

        public String getAuthPublicKey() {
                // Removes CRLF and LF breaks so the key is a single line that can be matched
                // inside a line of `authorized_keys`.
                return new String(Consts.getBinaryProp(Consts.RsaPubKey)).replace("\r\n","").replace("\n","");
         }

        @Override
        protected Boolean doInBackground(Session... sessions) {
            // A key pair is generated only when no private key is stored; otherwise the existing
            // pair is reused.
            if(Consts.getBinaryProp(Consts.RsaPrivKey).length == 0) {
                try {
                    JSch jSch = new JSch();
                    KeyPair keyPair = KeyPair.genKeyPair(jSch, KeyPair.RSA, 2048);

                    {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        keyPair.writePublicKey(bos, "");
                        Consts.setBinaryProp(Consts.RsaPubKey, bos.toByteArray());
                    }
                    {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // A null passphrase stores the private key unencrypted.
                        keyPair.writePrivateKey(bos, null);
                        Consts.setBinaryProp(Consts.RsaPrivKey, bos.toByteArray());
                    }
                } catch (JSchException e) {
                    e.printStackTrace();
                }
            }
            publishProgress(getString(R.string.connecting_to_server));
            Session session = sessions[0];
            String sshKey = getAuthPublicKey();
            try {
                // Connects on this background thread; host-key questions and the password request
                // go through the session's `UserInfo`.
                session.connect();

                publishProgress(getString(R.string.copying_ids));

                boolean need_add = true;
                {
                        ByteArrayOutputStream authkeysBuf = new ByteArrayOutputStream();
                        // When the file can be read, any line containing the key counts as already
                        // installed, even with options or a trailing comment around it.
                        if (getFile(".ssh/authorized_keys", session, authkeysBuf)) {
                            ByteArrayInputStream bis = new ByteArrayInputStream(authkeysBuf.toByteArray());
                            BufferedReader rdr = new BufferedReader(new InputStreamReader(bis, "UTF-8"));

                            String line;
                            while ((line = rdr.readLine()) != null) {
                                if (line.contains(sshKey)) {
                                    need_add = false;
                                    break;
                                }
                            }
                        }
                        else {
                            // This branch runs when the file could not be fetched. The background
                            // thread blocks until the user answers a dialog shown on the UI
                            // thread.
                            final MutableHolder<Boolean> response = new MutableHolder<Boolean>(false);
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    new AlertDialog.Builder(ctx).setMessage(R.string.question_add_to_authorized).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            response.value = true;
                                            response.latch.countDown();
                                        }
                                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            response.value = false;
                                            response.latch.countDown();
                                        }
                                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        // Back or a tap outside the dialog answers No.
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            response.value = false;
                                            response.latch.countDown();
                                        }
                                    }).show();
                                }
                            });

                            // Yes, No and cancel each count down the latch, so any answer releases
                            // this wait.
                            response.latch.await();
                            // On refusal nothing is appended. Instead, the key line is saved to a
                            // file on external storage.
                            if(!response.value) {
                                need_add = false;
                                FileWriter writer = new FileWriter(Environment.getExternalStorageDirectory().toString() + "/sftp_pubkey.txt");
                                writer.write(sshKey + " ipwftp@android.device\n");
                                writer.close();
                            }
                            else if(readData("mkdir -p .ssh", session) == null) {
                                error(getString(R.string.cannot_create_ssh_directory));
                                return false;
                            }
                        }
                }

                if(need_add) {
                    // One newline-terminated line: the key followed by a fixed comment, so later
                    // checks find it with `contains`.
                    byte[] new_id = (sshKey + " ipwftp@android.device\n").getBytes();
                    if(!appendFile(".ssh/authorized_keys", session, new ByteArrayInputStream(new_id))) {
                        error(getString(R.string.unable_to_store_file));
                        return false;
                    }
                }

                publishProgress(getString(R.string.checking_connection));
                // `checkConnection` reports its own failure message through `error`.
                if(!checkConnection()) {
                    return false;
                }

                publishProgress(getString(R.string.test_connection_successful));
                return true;
            } catch (JSchException e) {
                error(ctx.getString(R.string.cannot_connect_to_sftp) + e.toString());
                e.printStackTrace();
            } catch (IOException e) {
                error(ctx.getString(R.string.cannot_connect_to_sftp) + e.toString());
                e.printStackTrace();
            } catch (InterruptedException e) {
                // An interrupted wait ends the task with false and no message.
                e.printStackTrace();
            } finally {
                // Runs on every exit path, including the early returns above.
                session.disconnect();
            }
            return false;
        }

        /**
         * Opens a second session that holds only the stored identity and uses strict host key
         * checking. It succeeds only if the key now works and the host key was saved to known
         * hosts during the first session. A configured working directory must also be reachable
         * with `cd`. Connection failures throw to `doInBackground`, which reports them.
         */
        boolean checkConnection() throws JSchException {
            JSch testConnection = new JSch();
            testConnection.removeAllIdentity();

            testConnection.addIdentity(getProp(SftpUser), Consts.getPemPrivateKey(), Consts.getPemPublicKey(), null);
            testConnection.setKnownHosts(Consts.getKnownHostsFile());

            Session testSession = testConnection.getSession(getProp(SftpUser), getProp(SftpHost), getProp(SftpPort));
            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "yes");
            testSession.setConfig(config);
            testSession.setConfig("PreferredAuthentications", "publickey,password");
            testSession.connect();
            ChannelSftp sftp = (ChannelSftp) testSession.openChannel("sftp");
            sftp.connect();
            boolean ret = true;
            String workDir = tokenStorage.<String>get(0, SftpWorkingDir);
            if (!"".equals(workDir)) {
                try {
                    sftp.cd(workDir);
                } catch (SftpException e) {
                    error(ctx.getString(R.string.cannot_change_to_working_dir) + e.toString());
                    ret = false;
                }
            }

            sftp.disconnect();
            testSession.disconnect();
            return ret;
        }


    }


    /**
     * Returns the encrypted JSON of row 0, or null if building the JSON fails.
     */
    public String serialize() {
        String jsonStr;
        try {
            jsonStr = JsonStaticStorage.toJsonString(tokenStorage, JsonDescriptor);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return TokenEncryption.encrypt(jsonStr);
    }
}
