/*
 * Holds a titled free-text note with attached pictures and two UI display flags, and writes itself
 * as a <note> XML element. The copy constructor duplicates the name, the text and each picture,
 * and toXml writes only the parts that differ from their defaults.
 */
package com.belvatix.gamemaster5.model;

import java.util.ArrayList;

import static com.belvatix.gamemaster5.util.UiUtils.escapeHtml;

public class Note extends Source
{
    public String name = "";                // Can be empty
    public String text = "";                // Can be empty

    // -- For display purposes in the UI --
    public Boolean expanded = true;
    public Boolean archived = false;

    public transient ArrayList<Picture> pictures = new ArrayList<Picture>();

    public Note() { }

    /**
     * expanded and archived are not copied, so the copy starts expanded and unarchived.
     */
    public Note(Note src)
    {
        name = src.name;
        text = src.text;
        for (Picture pic : src.pictures)
            pictures.add(new Picture(pic));
    }

    @Override
    public String toString() {
        return "NOTE " + name;
    }
    @Override
    public int hashCode() {
        // The hash depends only on name and text, so notes that differ only in pictures or display
        // flags hash alike.
        return (name + text).hashCode();
    }
    public String toXml()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<note>");
        if (name.length() > 0)
            sb.append("<name>" + escapeHtml(name) + "</name>");
        if (text.length() > 0)
            sb.append("<text>" + escapeHtml(text) + "</text>");
        // Display flags are written only away from their defaults: expanded as 0 when collapsed,
        // and archived as 1 when set.
        if (!expanded)
            sb.append("<expanded>0</expanded>");
        if (archived)
            sb.append("<archived>1</archived>");
        for (Picture pic : pictures)
            sb.append(pic.toXml());
        sb.append("</note>");
        return sb.toString();
    }
}
