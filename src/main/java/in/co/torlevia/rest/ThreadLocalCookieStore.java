package in.co.torlevia.rest;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class ThreadLocalCookieStore implements CookieStore {

    private static final ThreadLocal<CookieStore> stores = new ThreadLocal<CookieStore>();

    static {
        init();
    }

    /**
     * Initialise the manager to indicate we want to use ThreadLocalCookieStore instead of
     * default one.
     */
    public static void init(){
        CookieHandler.setDefault(new CookieManager(new ThreadLocalCookieStore(), CookiePolicy.ACCEPT_ALL));
    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        if(getStore() != null){
            getStore().add(uri, cookie);
        }
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        if(getStore() != null){
            return getStore().get(uri);
        } else {
            return new ArrayList<HttpCookie>();
        }
    }

    @Override
    public List<HttpCookie> getCookies() {
        if(getStore() != null){
            return getStore().getCookies();
        } else {
            return new ArrayList<HttpCookie>();
        }
    }

    @Override
    public List<URI> getURIs() {
        if(getStore() != null){
            return getStore().getURIs();
        }else{
            return new ArrayList<URI>();
        }
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        if(getStore() != null){
            return getStore().remove(uri, cookie);
        }
        return false;
    }

    @Override
    public boolean removeAll() {
        if(getStore() != null){
            return getStore().removeAll();
        }
        return false;
    }

    @Override
    public int hashCode() {
        if(getStore() != null){
            return getStore().hashCode();
        }
        return 0;
    }

    // ----------------------------------------------------------- Utility Methods

    public static CookieStore getStore(){
        return stores.get();
    }

    public static void setStore(CookieStore store){
        stores.set(store);
    }

    public void purgeStore (){
    	stores.remove();
    }
    /**
     * Creates a new CookieStore based on the default implementation.
     */
    public static CookieStore createStore(){
        return new CookieManager().getCookieStore();
    }
    /**
     * Returns the CookieStore for this thread, creating one first
     * if asked to and none exists yet.
     */
    public static CookieStore getStore(boolean createIfNull){
    	if (createIfNull && getStore() == null)
    		setStore(createStore());
    	CookieStore store = getStore();
    	
        return store;
    }
    /**
     * Creates a CookieStore for the current thread if it has none yet.
     */
    public static void setStoreIfNull(){
    	if (getStore() == null)
    		setStore(createStore());
    }
    /**
     * This one will replace existing cookie store with a new and empty one.
     */
    public static void resetCookies(){
    	stores.set(createStore());
    }

}
