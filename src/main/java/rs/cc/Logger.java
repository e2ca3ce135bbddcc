/*
 * Static logging facade that sends tagged messages at four levels to Android's Log and, when a
 * file path is set, also appends them to a log file on external storage. Each level has its own
 * switch, and all four start off until enabled. The file path is static state shared by every
 * call: enableLogFile sets it, disableLogFile clears it, and each level method checks it before
 * writing. Only info-level messages get a timestamp prefix. Each file write opens, appends,
 * flushes and closes the file, so no stream stays open between calls.
 */
package rs.cc;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;

public class Logger {

    /**
     * Shared by every thread, each holding its lock while formatting; it formats the timestamp
     * that prefixes info-level messages.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
    /**
     * Null means file output is off. Otherwise it holds the full path of the log file, not its
     * directory.
     */
    private static File _logFile = null;

    private static boolean DEBUG_ENABLED = false;
    private static boolean INFO_ENABLED = false;
    private static boolean ERROR_ENABLED = false;
    private static boolean WARNING_ENABLED = false;

    /*
     * setup level log messages
     */
    
    public static void enableAllLogLevels( boolean b ){
    		// Sets all four levels at once; the single-level methods below can then turn one level
    		// back on or off.
    		DEBUG_ENABLED = b ;
    		INFO_ENABLED = b ;
    		ERROR_ENABLED = b;
    		WARNING_ENABLED = b ;
    }
    
    public static void enableInfoLevel( boolean b ){
    		INFO_ENABLED = b;
    }
    
    public static void enableDebugLevel ( boolean b ){
    		DEBUG_ENABLED = b;
    }
    
    public static void enableWarningLevel ( boolean b ){
    		WARNING_ENABLED = b ;
    }
    
    public static void enableErrorLevel( boolean b ){
    		ERROR_ENABLED = b ;
    }
    
    
    public static void i( String tag, String message ){
        
        if( INFO_ENABLED ) {
            String m;
            // The timestamp and the message are joined by a tab, so a file line reads tag, tab,
            // timestamp, tab, message.
            synchronized (dateFormat) { m = String.format("%s\t%s", dateFormat.format(System.currentTimeMillis()), message ); }
            Log.i( tag, m ) ;
            if( _logFile != null ) writeLogFile( tag, m );
        }
    }
    
    public static void i( String tag, String message, Throwable ex ) {

        if( INFO_ENABLED ){
            String m;
            synchronized (dateFormat) { m = String.format("%s\t%s", dateFormat.format(System.currentTimeMillis()), message ); }
            Log.i( tag, m, ex ) ;
            if( _logFile != null ) writeLogFile( tag, m, ex );
        }
    }
    
    public static void d( String tag, String message ){
        
        if( DEBUG_ENABLED ) {
            Log.d( tag, message);
            if( _logFile != null ) writeLogFile( tag, message );
        }
    }
    
    
    public static void d( String tag, String message, Throwable ex ) {

        if( DEBUG_ENABLED ){
            Log.d( tag, message, ex ) ;
            if( _logFile != null ) writeLogFile( tag, message, ex );
        }
    }
    
    
    public static void w( String tag, String message ){
        
        if( WARNING_ENABLED ) {
            Log.w( tag, message);
            if( _logFile != null ) writeLogFile( tag, message );
        }
    }
    
    
    public static void w( String tag, String message, Throwable ex ) {

        if( WARNING_ENABLED ){
            Log.w( tag, message, ex ) ;
            if( _logFile != null ) writeLogFile( tag, message, ex );
        }
    }
    
    
    public static void e( String tag, String message ){
        
        if( ERROR_ENABLED ) {
            Log.e( tag, message);
            if( _logFile != null ) writeLogFile( tag, message );
        }
    }
    
    
    public static void e( String tag, String message, Throwable ex ) {

        if( ERROR_ENABLED ){
            Log.e( tag, message, ex ) ;
            if( _logFile != null ) writeLogFile( tag, message, ex );
        }
    }
        
    public static boolean isFileEnabled(){
    		return ( _logFile != null );
    }
    
    
    /**
     * Builds the path logs/<n>.log under external storage, for example "app" gives logs/app.log.
     * True only means the path was set; the file itself is created by FileOutputStream on the
     * first append. False is returned only when an exception is thrown.
     */
    public static boolean enableLogFile( String n ){
        try {
            _logFile =  new File( Environment.getExternalStorageDirectory(), "logs" ) ;
            if( !_logFile.exists() )
                _logFile.mkdir();
            
            _logFile = new File( _logFile, n + ".log" );
            
            return true;
            
        } catch ( Exception ex ){
            return false;
        }
    }
    
    /**
     * Clearing the path is enough to stop file output, because no stream is held open between
     * writes.
     */
    public static void disableLogFile(boolean close ){
        _logFile = null;
    }
    
    
    /**
     * With a throwable, the line ends with ":" and a newline, and the stack trace follows. If the
     * file cannot be opened, the IOException is caught and the entry is dropped without telling
     * the caller.
     */
    private static void writeLogFile( String tag, String message, Throwable ex ){
        try{
            PrintStream os = new PrintStream( new FileOutputStream( _logFile, true ) );
            os.append( tag ).append("\t").append( message ) ;
            if ( ex != null ) {
                os.append( ":" ).append( "\n" );
                ex.printStackTrace( os );
            } else 
                os.append('\n');
            os.flush();
            os.close();
        } catch (IOException ioex ){
            
        }
    }
    
    
    /**
     * Opens the file in append mode, so entries pile up across calls and across enableLogFile
     * calls that use the same name.
     */
    private static void writeLogFile( String tag, String message ){
        try{
            PrintStream os = new PrintStream( new FileOutputStream( _logFile, true ) );
            os.append( tag ).append("\t").append( message ) ;
            os.append('\n');
            os.flush();
            os.close();
        } catch (IOException ioex ){
            
        }
    }
    
    
    /**
     * Valid only after enableLogFile has set a path; while _logFile is null, this call throws a
     * NullPointerException.
     */
    public static String getLogFileName(){
        return _logFile.getAbsolutePath();
    }
}
