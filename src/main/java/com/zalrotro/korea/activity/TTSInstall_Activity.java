/*
 * Shows a dimmed, untitled screen offering to install a text-to-speech engine. OK has the
 * application register its package receiver, then opens the store page for the package in the URI
 * and closes; cancel only closes.
 */
package com.zalrotro.korea.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.zalrotro.korea.ZalrotroApplication;
import com.zalrotro.korea.couple.relayia.R;

public class TTSInstall_Activity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The window feature and attributes are set before setContentView, as the platform
        // requires for requestWindowFeature. The fresh attributes dim whatever lies behind to half
        // strength.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams() ;
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND ;
        lp.dimAmount = 0.5f ;

        getWindow().setAttributes( lp ) ;

        super.onCreate( savedInstanceState );

        setContentView( R.layout.ttsinstall_activity );

        ImageButton cancel = (ImageButton)findViewById( R.id.ib_cancel );
        ImageButton ok = (ImageButton)findViewById( R.id.ib_ok );
        ok.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View arg0 )
            {
                ZalrotroApplication application = (ZalrotroApplication)ZalrotroApplication.getInstance() ;

                // Done before startActivity, so the registration is already in place when this
                // screen finishes.
                application.registerPackageReceiver();

                Intent intent = new Intent() ;
                intent.setAction( Intent.ACTION_VIEW );
                // NEW_TASK starts the store in its own task, separate from this screen, which
                // finishes right after.
                intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                intent.setData( Uri.parse( "market://details?id=com.google.android.tts" ) );
                startActivity( intent );

                finish();
            }
        } );

        cancel.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View v )
            {
                finish();
            }
        } );
    }
}
