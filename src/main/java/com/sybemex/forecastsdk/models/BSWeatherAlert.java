/*
 * Holds one weather alert: its ids, text, dates, threat value, read state and the names of the
 * locations it applies to. The JSON constructor is the main way fields get filled; each field
 * accepts a long key or a one-letter short key. getLocations resolves the names against the
 * favorite and device locations held by the manager singletons. That result feeds
 * getLocationPositions, getLocationsListString and getMessageText. getMessageText builds display
 * text from StringManager fragments and either a relative or an absolute issue time, chosen by the
 * device language.
 */
package com.sybemex.forecastsdk.models;

import android.text.format.DateUtils;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.StringManager;
import com.sybemex.forecastsdk.utils.Logger;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings( "unused, 'ForLoopReplaceableByForEach', unchecked" )
public class BSWeatherAlert implements Serializable
{
    public static final String defaultID = "unset";
    private static final String kLogTag = "BSAlerts/Alert";
    private String alertId;
    private String message;
    /**
     * Matched against location nicknames. The JSON constructor always sets a list, possibly empty;
     * the no-arg constructor leaves it null until setLocationNames is called.
     */
    private List<String> locationNames;
    private String code;
    private String title;
    private Date issueDate;
    private Date expireDate;
    /**
     * Zero means no threat value; getMessageText adds the threat part to the long text only when
     * this is nonzero.
     */
    private float bti = 0.0f;
    private boolean read = false;
    private String noticeText;

    public BSWeatherAlert()
    {
        this.read = false;
    }

    //*************************************************
    // getters and setters
    //*************************************************
    public BSSubscription getAlertType()
    {
        // The subscription for this.code is looked up on one location only: the first favorite in
        // the manager collection's iteration order, or the registered device location when there
        // are no favorites. Returns null when neither exists or that location's subscriptions are
        // null.
        Collection locations = BSFavLocManager.getInstance().getLocations();
        BSDeviceLocationModel deviceLocation = BSDeviceManager.getInstance().getRegisteredDeviceLocation();

        BSAlertsLocationModel baseLocation = null;
        // Get a location (favorite or device) to look up the subscription
        if ( locations.size() > 0 ) {
            baseLocation = (BSFavoriteLocationModel) (locations.toArray())[0];
        }
        if ( baseLocation == null ) {
            baseLocation = deviceLocation;
        }

        if ( baseLocation != null && baseLocation.getSubscriptions() != null ) {
            return baseLocation.getSubscriptionForCode( this.code );
        }
        return null;
    }

    public String getAlertId() {
        return alertId;
    }

    public void setAlertId( String alertId ) {
        this.alertId = alertId;
    }

    public float getBti() {
        return this.bti;
    }

    public void setBti( float bti ) {
        this.bti = bti;
    }

    public String getCode() {
        return code;
    }

    public void setCode( String code ) { this.code = code; }

    public Date getExpireDate() { return expireDate; }

    public void setExpireDate( Date expireDate ) {
        this.expireDate = expireDate;
    }

    public Date getIssueDate() { return issueDate; }

    public void setIssueDate( Date issueDate ) {
        this.issueDate = issueDate;
    }

    public List<String> getLocationNames() { return this.locationNames; }

    public void setLocationNames( List<String> locationNames ) {
        this.locationNames = locationNames;
    }

    public String getMessage() {
        // Null and empty both come back as the placeholder "---", so callers never receive null
        // here.
        if ( this.message == null || this.message.isEmpty() ) {
            return "---";
        }
        return this.message;
    }

    public void setMessage( String message ) {
        this.message = message;
    }

    public String getNoticeText() {
        // Same placeholder rule as getMessage: null or empty notice text reads as "---".
        if ( this.noticeText == null || this.noticeText.isEmpty() ) {
            return "---";
        }
        return noticeText;
    }

    public void setNoticeText( String s ) {
        noticeText = s;
    }

    public String getTitle() { return title; }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead( boolean read ) {
        this.read = read;
    }

    public boolean isExpired() {
        // A null expire date counts as not expired. Otherwise the alert is expired once its expire
        // time is strictly earlier than the current time.
        return ( expireDate != null && expireDate.getTime() < new Date().getTime() );
    }

    //****************************************************************
    // helper methods
    //****************************************************************
    public boolean isOlderThan24Hours()
    {
        // A missing issue date counts as not older.
        if ( issueDate == null )    return ( false );

        // DAY_IN_MILLIS is 86,400,000, so an alert issued 25 hours ago returns true and one issued
        // 23 hours ago returns false.
        Date nowMinusOneDay = new Date( new Date().getTime() - DateUtils.DAY_IN_MILLIS );
        return ( this.issueDate.getTime() < nowMinusOneDay.getTime() );
    }

    public boolean containsCaseInsensitive( final String match, final List<String> collection)
    {
        // Returns false for an empty collection. A null match never equals any item; each item
        // must be non-null, because equalsIgnoreCase is called on it.
        for ( final String item : collection )
            if ( item.equalsIgnoreCase( match ) )
                return true;
        // else
        return false;
    }

    public List<BSLocationModel> getLocations()
    {
        // Returns a new empty list rather than null, so getLocationPositions and
        // getLocationsListString can iterate without checks.
        if ( ( this.locationNames == null ) || ( this.locationNames.size() == 0 ) )
            return ( new ArrayList<BSLocationModel>() );

        Collection favLocations = BSFavLocManager.getInstance().getLocations();
        BSDeviceLocationModel deviceLocation = BSDeviceManager.getInstance().getRegisteredDeviceLocation();
        if (deviceLocation != null) {
        	// The registered device location, when present, is tested after the favorites in the
        	// same loop.
        	favLocations.add( deviceLocation );
        }
        ArrayList<BSLocationModel> foundLocations = new ArrayList<BSLocationModel>();
        // A location is kept only if its nickname matches one of the names ignoring case and it is
        // registered on the server. For example, names ["home"] and a favorite nicknamed "Home"
        // give that favorite if registered, and nothing if not. The output follows the
        // collection's order, not the order of locationNames.
        for ( BSLocationModel loc : (Collection<BSLocationModel>) favLocations )
            if ( containsCaseInsensitive( loc.getNickName(), this.locationNames )
                 && loc.isRegisteredOnServer() )
                foundLocations.add( loc );

        return ( foundLocations );
    }

    public BSLocationModel getLocation()
    {
        // Unlike getLocations, this checks only the first name and applies no server-registration
        // filter. It compares favorites case-sensitively and the device location ignoring case. It
        // also gets the device location through getDeviceLocation(true, true, true) instead of the
        // registered one.
        if ( (this.locationNames == null) || (this.locationNames.size() == 0) )
            return ( null );

        Collection favLocations = BSFavLocManager.getInstance().getLocations();
        BSDeviceLocationModel deviceLocation = BSDeviceManager.getInstance().getDeviceLocation(true,true, true);
        String ary1stLocName = this.locationNames.get( 0 );

        for ( BSLocationModel loc : (Collection<BSLocationModel>) favLocations )
        {
            if ( loc.getNickName() != null && loc.getNickName().equals( ary1stLocName ) )
                return loc;
        }
        if ( deviceLocation != null && deviceLocation.getNickName() != null )
            if ( deviceLocation.getNickName().equalsIgnoreCase( ary1stLocName ) )
                return ( deviceLocation );

        return( null );
    }

    public LatLng[] getLocationPositions() {
        // One coordinate per matched location, in getLocations order; the array is empty when
        // nothing matches.
        List<BSLocationModel> locs = this.getLocations();
        LatLng[] latlng = new LatLng[locs.size()];

        for ( int i = 0; i < locs.size(); i++ )
                latlng[i] = locs.get( i ).getCoordinate();

        return ( latlng );
    }

    public String getLocationsListString()
    {
        // The separator stays empty before the first name, so two locations give
        // "A, B".
        String displayName = "";
        String separator = "";
        List<BSLocationModel> locations = getLocations();
        for ( BSLocationModel lo : locations )
        {
            String name = lo.getNickName();
            // The name falls back from the nickname to the actual name and then to "".
            if ( name == null && lo.getActualName() != null )
                name = lo.getActualName();
            name = ( name == null ? "" : name );
            // A device location is always shown as the localized mobile-location string, whatever
            // its own names are. This needs the application context from BaronForecast.
            if (lo instanceof BSDeviceLocationModel) {
            	name = BaronForecast.getInstance().getApplicationContext().getString(R.string.mobile_location_name);
            }
            displayName += separator + name;
            separator = ", ";
        }
        return ( displayName );
    }

    public String getFormattedTimeAgoString()
    {
        // An alert whose issue date was missing or unreadable has no time to tell.
        if ( this.getIssueDate() == null )
            return "";
        // Relative to the current time with minimum resolution 0, producing a locale-dependent
        // phrase such as "2 hours ago" for an alert issued two hours earlier.
        return (String)  DateUtils.getRelativeTimeSpanString(this.getIssueDate().getTime(), new Date().getTime(), 0);
    }

    public String getMessageText( boolean shortText )
    {
        String alertString = "";

        // The absolute issue time uses a fixed US-style month/day/year pattern with a 12-hour
        // clock and zone name, in the device's default time zone. It is "" when there is no issue
        // date.
        DateFormat dateFormatter = new SimpleDateFormat( "MM/dd/yyyy h:mm a zzz", Locale.US );
        TimeZone tz = Calendar.getInstance().getTimeZone();
        dateFormatter.setTimeZone( tz );
        String issueDateString = getIssueDate() == null ? "" : dateFormatter.format( getIssueDate() );

        BSSubscription sub = getAlertType();
        // todo: localize the alert tie from the alertCodes table
        String alertTitle = null;
        if ( sub != null && sub.getAlertTitle() != null )
            alertTitle = sub.getAlertTitle();

        // The single-location phrase is used when getLocations returns zero or one entries. Since
        // getLocations keeps only registered, name-matched locations, two names with one match
        // still read as single.
        String ldmsg = StringManager.getInstance().multipleLocationText;
        if ( this.getLocations().size() <= 1 )
            ldmsg = StringManager.getInstance().singleLocationText;

        // Only the language code is checked, so every English variant counts as English.
        boolean isEnglish = Locale.getDefault().getLanguage().equals( "en" );
        // todo: localize the 'at' !!!
        if ( shortText )
        {
            // getFormattedTimeAgoString never returns null, so the outcome depends only on
            // isEnglish. English shows the relative time, and other languages get an empty
            // relative part but still the absolute date.
            String issueText = getFormattedTimeAgoString();
            if ( issueText != null && isEnglish )
                issueText = this.getFormattedTimeAgoString();
            else
                issueText = "";
            // The short text contains HTML bold and font tags, so it must be shown through an
            // HTML-aware renderer.
            alertString = StringManager.getInstance().wasIssuedForText + ldmsg + " <b><font color=#828282>"
                    + issueText + "</font></b>  " + StringManager.getInstance().atTextAlertDetails + ( issueDateString == null ? "" : issueDateString );
        }
        else
        {
            // The long text shows the relative time in English and the absolute date otherwise. A
            // nonzero threat value is appended after the threat text; for example, bti 2.5 ends
            // the string with that text followed by "2.5".
            if(this.getBti() != 0)
            {
                String issueText;
                if ( isEnglish )
                    issueText = this.getFormattedTimeAgoString();
                else
                    issueText = issueDateString;
                alertString = StringManager.getInstance().wasIssuedForText + ldmsg + " " + issueText + StringManager.getInstance().alertShareWithBTIText+this.getBti();
            }
            else
            {
                String issueText;
                if ( isEnglish )
                    issueText = this.getFormattedTimeAgoString();
                else
                    issueText = issueDateString;
                alertString = StringManager.getInstance().wasIssuedForText + ldmsg + " " + issueText;
            }

        }

        return alertString;
    }

    //***************************************************
    // Builds an alert from its JSON form
    //***************************************************
    public BSWeatherAlert ( JsonObject json, JsonDeserializationContext context )
    {
        // Each field is read from its long key first and then from its one-letter short key. When
        // both are absent, the field keeps its null or default value. A present but wrongly typed
        // element makes getAsString or getAsBoolean throw out of the constructor, except for bti
        // and the dates, which catch their errors.
        this.read = false;
        JsonElement alertIdJe = json.get( "alertId" );
        if ( alertIdJe != null )
            this.alertId = alertIdJe.getAsString();
        else {
            alertIdJe = json.get( "a" );
            if ( alertIdJe != null )
                this.alertId = alertIdJe.getAsString();
        }
        JsonElement messageJe = json.get( "message" );
        if ( messageJe != null )
            this.message = messageJe.getAsString();
        else {
            messageJe = json.get( "b" );
            if ( messageJe != null )
                this.message = messageJe.getAsString();
        }

        JsonElement typeJe = json.get( "code" );
        if ( typeJe != null )
            this.code = typeJe.getAsString();
        else{
            typeJe = json.get( "c" );
            if ( typeJe != null )
                this.code = typeJe.getAsString();
        }

        // The title falls back to the short key "c", the same one code uses, so compact JSON
        // without "type" yields a title equal to the code.
        typeJe = json.get( "type" );
        if ( typeJe != null )
            this.title = typeJe.getAsString();
        else {
            typeJe = json.get( "c" );
            if ( typeJe != null )
                this.title = typeJe.getAsString();
        }
        // Dates are tried three ways in turn: the context's Date deserializer, with any exception
        // caught; then an English 24-hour pattern; then an English 12-hour pattern with an AM/PM
        // marker. A date that stays unparsed is logged as an error, and the field is left null.
        JsonElement issueDateJe = json.get( "issueDate" );
        if ( issueDateJe != null )
        {
            try {
                this.issueDate = context.deserialize( issueDateJe, Date.class );
            } catch (Exception e) {
                e.printStackTrace();
            }

            if ( this.issueDate == null )
            {
                this.issueDate = null;
                DateFormat formatter = new SimpleDateFormat( "MMM dd, yyyy HH:mm:ss", Locale.ENGLISH );
                try {
                    this.issueDate = formatter.parse( issueDateJe.getAsString() );
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if ( this.issueDate == null )
            {
                this.issueDate = null;
                DateFormat formatter = new SimpleDateFormat( "MMM dd, yyyy hh:mm:ss a", Locale.ENGLISH );

                try {
                    this.issueDate = formatter.parse( issueDateJe.getAsString() );
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if ( this.issueDate == null )
                Logger.eLog( kLogTag, "Alert Issue Date is null, shouldn't be. Value is "+issueDateJe.getAsString(), null );
        }
        else {
            // The issue date has a short-key fallback, as the expire date does below.
            issueDateJe = json.get("d");
            if (issueDateJe != null) {
                try {
                    this.issueDate = context.deserialize(issueDateJe, Date.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (this.issueDate == null) {
                    this.issueDate = null;
                    DateFormat formatter = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.ENGLISH);
                    try {
                        this.issueDate = formatter.parse(issueDateJe.getAsString());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                if (this.issueDate == null) {
                    this.issueDate = null;
                    DateFormat formatter = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a", Locale.ENGLISH);

                    try {
                        this.issueDate = formatter.parse(issueDateJe.getAsString());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                if (this.issueDate == null)
                    Logger.eLog( kLogTag, "Alert Issue Date is null, shouldn't be. Value is " + issueDateJe.getAsString(), null);
            }
        }

        JsonElement expDateJe = json.get( "expireDate" );
        // The expire date goes through the same long-key, short-key and three-parser sequence as
        // the issue date.
        if ( expDateJe == null )
            expDateJe = json.get( "e" );
        if ( expDateJe != null )
        {
            try {
                this.expireDate = context.deserialize( expDateJe, Date.class );
            } catch (Exception e) {
                e.printStackTrace();
            }
            if ( this.expireDate == null )
            {
                this.expireDate = null;
                DateFormat formatter = new SimpleDateFormat( "MMM dd, yyyy HH:mm:ss", Locale.ENGLISH );
                try {
                    this.expireDate = formatter.parse( expDateJe.getAsString() );
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if ( this.expireDate == null )
            {
                this.expireDate = null;
                DateFormat formatter = new SimpleDateFormat( "MMM dd, yyyy hh:mm:ss a", Locale.ENGLISH );
                try {
                    this.expireDate = formatter.parse( expDateJe.getAsString() );
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if ( this.expireDate == null )
                Logger.eLog( kLogTag, "Alert expireDate is null, shouldn't be. Value is "+expDateJe.getAsString(), null );
        }

        JsonElement btiJe = json.get( "bti" );
        // A threat value that cannot be read as a float resets to 0 instead of failing the
        // constructor.
        try {
            if (btiJe != null)
                this.bti = btiJe.getAsFloat();
            else
                {
                    btiJe = json.get( "f" );
                    if (btiJe != null)
                        this.bti = btiJe.getAsFloat();
                }
        }
        catch (Exception e) {
            this.bti = 0.f;
        }

        // Always a list after this point, so the later size check and getLocations never see null
        // from this constructor.
        this.locationNames = new ArrayList<String>();
        JsonElement locationNamesJe = json.get( "locationNames" );
        if ( locationNamesJe == null )
            locationNamesJe = json.get( "g" );

        if ( locationNamesJe != null )
        {
            // The element must be a JSON array of strings; each entry is read with getAsString in
            // array order, and duplicates are kept.
            JsonArray locationNamesArray = locationNamesJe.getAsJsonArray();
            for ( int i = 0; i < locationNamesArray.size(); i++ )
            {
                JsonElement jsonlocationNameitem = locationNamesArray.get( i );
                this.locationNames.add( jsonlocationNameitem.getAsString() );
            }
        }
        else {
            Logger.eLog( "kLogTag", "Deserial locationNames - not found", null );
        }

        // When neither key is present, the alert stays unread from the assignment at the top.
        JsonElement jsonRead = json.get( "read" );
        if ( jsonRead != null )
            this.read = jsonRead.getAsBoolean();
        else{
            jsonRead = json.get( "h" );
            if ( jsonRead != null )
                this.read = jsonRead.getAsBoolean();
        }

        JsonElement notice = json.get( "noticeText" );
        if ( notice != null )
            this.noticeText = notice.getAsString();
        else{
            notice = json.get( "i" );
            if ( notice != null )
                this.noticeText = notice.getAsString();
        }

        // Should not have NULL IDs once past the constructor, ever.
        if ( this.alertId == null )
            Logger.dLog( kLogTag, "Alert ID was not found in the constructor JSON", null );
        // These checks only write debug logs; the alert is still built with whatever fields were
        // found.
        if ( this.alertId != null && this.alertId.isEmpty() )
            Logger.dLog( kLogTag, "Alert ID was found but was empty in the constructor JSON", null );

        if ( this.message == null )
            Logger.dLog( kLogTag, "Message was not found in the constructor JSON", null );
        if ( this.message != null && this.message.isEmpty() )
            Logger.dLog( kLogTag, "Message was found but was empty in the constructor JSON", null );

        if ( this.code == null )
            Logger.dLog( kLogTag, "Code was not found in the constructor JSON", null );
        if ( this.code != null && this.code.isEmpty() )
            Logger.dLog( kLogTag, "Code was found but was empty in the constructor JSON", null );

        if ( this.issueDate == null )
            Logger.dLog( kLogTag, "IssueDate was not found in the constructor JSON", null );

        if ( this.expireDate == null )
            Logger.dLog( kLogTag, "ExpireDate was not found in the constructor JSON", null );

        if ( this.locationNames.size() == 0 )
            Logger.dLog( kLogTag, "No Location Names were not found in the constructor JSON", null );
    }
}
