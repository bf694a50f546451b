/*
 * Loads sounds from a packed record format into a growable table of players and plays them on a
 * background thread started by the constructor. Callers only record a request through play; the
 * run loop, holding the class lock, stops the current player, prefetches and starts the pending
 * one, and restarts looping sounds itself once their stored duration has passed. pause, resume and
 * stop change the shared static fields that this loop reads. The constructor must run before
 * loadPlayer or play, because the arrays are allocated there.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundManager implements Runnable{

    private static boolean enabled = true;

    private static Player players[];

    public static SoundManager instance;

    private static int durations[];

    private static Player currentPlayer;

    private static long startTime;

    private static final int ONCE = 1;

    private static final  int LOOP = -1;

    private static int loopMode;

    private static boolean running;

    private static int playingIndex;

    private static int pendingIndex;

    private static boolean paused;

    public static void setEnabled( boolean enable ) {
        enabled = enable;
    }

    /**
     * The record holds a type byte, an int duration, a link flag, and then either a short and a
     * UTF resource path, or the raw audio bytes. It returns the slot index, or -1 for an unknown
     * type.
     */
    public final Integer loadPlayer( InputStream is, int size ) throws IOException, MediaException {
        InputStream inp;
        DataInputStream dis = new DataInputStream( is );
        byte type = dis.readByte();

        int i = 0;
        while( i < players.length && players[ i ] != null ) ++i;

        // Reached only when every slot is taken; the table grows by five, for example from 16 to
        // 21, and existing entries are copied so that issued ids keep their meaning.
        if( i == players.length ) // resize
        {
            Player playersNew[] = new Player[ i + 5 ];
            int durationsNew[] = new int[ i + 5 ];
            for ( int j = players.length; j < i + 5; j++ ) {
                playersNew[ j ] = null;
            }
            for( int k = 0; k < players.length; ++k ) {
                playersNew[ k ] = players[ k ];
                durationsNew[ k ] = durations[ k ];
            }
            players = playersNew;
            durations = durationsNew;
        }

        // size covers the whole record, so the 6 header bytes are removed; for example, a 106-byte
        // record leaves 100 bytes of audio.
        size -= 1 /*type*/ + 4 /*duration*/ + 1 /*link*/;

        durations[ i ] = dis.readInt(); // saving reading the duration
        boolean link = dis.readBoolean();
        if( link ) {
            dis.readShort(); // skip offset
            String url = dis.readUTF(); // read the name/location of the file
            inp = getClass().getResourceAsStream( url ); // open it.
        } else {
            byte data[] = new byte[size];
            dis.readFully( data, 0, size );
            inp = new ByteArrayInputStream( data );
        }

        switch( type ) {
            case 1:
                players[ i ] = Manager.createPlayer( inp, "audio/midi" );
                break;
            case 3:
                players[ i ] = Manager.createPlayer( inp, "audio/amr" );
                break;
            // The slot stays null, so the next load can reuse it.
            default: // unknown type
                return new Integer( -1 );
        }

        players[ i ].realize();

        return new Integer( i );
    }

    /**
     * Nulling the slot lets loadPlayer's search for the first null slot reuse this id.
     */
    public static void closePlayer( int id ) {
        players[ id ].close();
        players[ id ] = null;
    }

    public SoundManager() {
        instance = this;
        players = new Player[ 16 ];
        durations = new int[ 16 ];
        paused = false;
        playingIndex = -1; // to stop duplicate plays from having an effect
        pendingIndex = -1; // don't play ... this thing will control that
        startTime = 0;
        (new Thread( this )).start();
    }

    /**
     * The request is only recorded here; the run thread picks it up on its next pass. A later call
     * before that pass replaces an earlier one.
     */
    public static void play( int id, boolean loop ) {
        if( id >= players.length || !enabled ) {
            return;
        }
        if( loop ) {
            loopMode = LOOP;
        } else {
            loopMode = ONCE;
        }
        pendingIndex = id; // play next
    }

    public static void resume()
    {
        paused = false;
        if( playingIndex != -1 )
        {
            // Back-dates the start so that elapsed time equals duration minus 30 ms. With a 5000
            // ms sound, the loop check fires about 30 ms later and restarts a looping sound from
            // the beginning.
            startTime = System.currentTimeMillis() - durations[ playingIndex ] + 30;
        }
    }

    public static boolean isPlaying() {
        return currentPlayer != null && currentPlayer.getState() == Player.STARTED ;
    }

    public static int getPlayingIndex() {
        return !isPlaying() ? -1 : playingIndex;
    }

    public static void pause()
    {
        paused = true;
        // While paused is set, the run loop does nothing, so pending requests wait until resume.
        if( playingIndex != -1 && currentPlayer != null )
        {
            try {
                currentPlayer.stop();
            } catch( Exception ex ) {
            }
        }
    }

    public static void stop()
    {
        synchronized( SoundManager.class )
        {
            if( currentPlayer != null ) {
                try {

                    // Clearing this first keeps the run loop from re-requesting a looping sound.
                    playingIndex = -1; // STOP cycling loops

                    currentPlayer.stop();

                    currentPlayer.deallocate();
                    currentPlayer = null;

                } catch( Exception ex ) {
                }
            }
        }
    }

    public final void run() {
        running = true;

        // Polls constantly, yielding between passes instead of sleeping.
        while( running ) {

            synchronized( SoundManager.class ) {
                if( enabled && !paused ) {
                    try {
                        if( pendingIndex != -1 ) // play new
                        {
                            if( currentPlayer != null ) {
                                try {
                                    currentPlayer.stop();
                                    currentPlayer.deallocate();
                                    currentPlayer = null;
                                } catch( Exception ex ) {
                                }
                            }

                            try {
                                currentPlayer = players[ pendingIndex ];
                                currentPlayer.prefetch();
                            } catch( Exception ex ) {
                            }

                            try {
                                // The player plays once; looping is done by re-requesting the
                                // sound when its duration has passed.
                                currentPlayer.setLoopCount( 1 );
                            } catch( Exception ex ) {
                            }

                            try {
                                currentPlayer.start();
                            } catch( Exception ex ) {
                            }

                            // done
                            startTime = System.currentTimeMillis();
                            playingIndex = pendingIndex;
                            pendingIndex = -1;
                        }
                        else if( playingIndex != -1 && loopMode == LOOP && ( System.currentTimeMillis() - startTime ) >= durations[ playingIndex ] ) {
                            play( playingIndex, true /* loop; */ );
                        }
                    } catch( Exception e ) {
                    }
                }

            }
            Thread.yield();
        }
    }

}
