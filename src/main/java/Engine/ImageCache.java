/*
 * Keeps decoded images in one static Hashtable so each resource is created once and shared by key.
 * loadImage creates an image from a resource path and stores it under a caller-chosen key.
 * loadImageByPath and getOrLoadImage take a path and strip any leading slash to form the key,
 * while still loading from the slash-prefixed path. getImage throws on a missing key. clearCache
 * and removeImage drop entries.
 */
package Engine;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache
{
    private static Hashtable images = new Hashtable();
    
    public static void loadImage(String str, String key) 
    {
        try
        {
            // An existing key is kept as is and the resource is not read again, so repeated loads
            // of the same key do nothing.
            if(!images.containsKey(key))
            {
                Image image = Image.createImage(str);
                images.put(key, image);
            }
        }
        catch(Exception e)
        {
            // A failed load is only printed and nothing is stored, so a later getImage on that key
            // throws and getOrLoadImage returns null.
            System.out.println (new StringBuffer().append("appendImage:").append(str).append(" ").append(e).toString());
        }
     }
    
    public static void loadImageByPath(String str)
    {
        StringBuffer buff = new StringBuffer(str);
        // The path must be non-empty, because charAt(0) is read before any other check.
        if (buff.charAt (0) == '/')
            buff.delete (0, 1);
        
        System.out.println (new StringBuffer().append("name key=").append(buff).toString());
        // The path is loaded unchanged while the key drops the slash: "/ani/a.png" is read from
        // that resource and stored as "ani/a.png".
        ImageCache.loadImage (str, buff.toString());
    }
    
    public static void clearCache()
    {
        images.clear();
    }
    
    public static Image getImage(String key)
    {
        Image image = (Image)images.get(key);
        if(image == null)
        {
            throw new NullPointerException(new StringBuffer().append("getImage:").append(key).append("is null").toString());
        }
        return image;
    }
    
    /**
     * "x.png" and "/x.png" are both loaded from "/x.png" and stored and looked up as "x.png".
     */
    public static Image getOrLoadImage(String str)
    {
        String key = (str.charAt(0) == '/') ? str.substring(1) : str;
        // Try to get the image. If null then load it.
        if (ImageCache.images.get(key) == null)
        {
            // Load the image.
            if (str.charAt(0) != '/')
                ImageCache.loadImageByPath (new StringBuffer().append("/").append(str).toString());
            else
                ImageCache.loadImageByPath(str);
            System.out.println(new StringBuffer().append("getImageEx:").append(str).toString());
        }
            
        // This is null if the load above failed.
        return (Image)ImageCache.images.get(key);
        
    }
    
    public static void removeImage(String key)
    {
        images.remove(key);
    }
    }
