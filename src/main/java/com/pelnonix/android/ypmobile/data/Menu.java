package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;
import com.pelnonix.android.util.JSONUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class Menu extends DataBlob {

    public String title = null;
    public String footnote = null;
    public String disclaimer = null;
    public String desc = null;
    public String state = null;
    public int name = -1;
    public MenuItem[] items = null;
    public MenuSection[] sections = null;

    /**
     * Entries are read in order, and items attach to the section that comes before them. Items
     * that come before any section go to menu.items. Example: [item a, section S1, item b, item c,
     * section S2] gives items=[a] and S1.items=[b, c]. S2 is dropped because it received no items.
     * Entries that are not objects, or whose type is neither "section" nor "item", are skipped.
     */
    public static Menu parse(JSONObject jsonObject) {

        Menu menu = new Menu();

        menu.title = JSONUtil.optString(jsonObject, "title");
        menu.footnote = JSONUtil.optString(jsonObject, "footnote");
        menu.disclaimer = JSONUtil.optString(jsonObject, "disclaimer");
        menu.desc = JSONUtil.optString(jsonObject, "desc");
        menu.state = JSONUtil.optString(jsonObject, "state");
        // optInt yields 0 when "name" is missing or not numeric, so the -1 default never survives
        // parse.
        menu.name = jsonObject.optInt("name");

        JSONArray jsonEntriesArray = jsonObject.optJSONArray("entries");
        if (jsonEntriesArray != null) {

            ArrayList<MenuSection> menuSectionArrayList = new ArrayList<MenuSection>();
            ArrayList<MenuItem> menuItemArrayList = new ArrayList<MenuItem>();

            for (int i = 0; i < jsonEntriesArray.length(); i++) {
                JSONObject jsonEntryObject = jsonEntriesArray.optJSONObject(i);
                if (jsonEntryObject != null) {

                    String type = jsonEntryObject.optString("type");
                    if (type != null) {
                        if (type.equals("section")) {
                            MenuSection menuSection = MenuSection.parse(jsonEntryObject);
                            if (menuSection != null) {

                                // If we have any items without a section we need to add
                                // them without a section or add them to what should
                                // be the last section before we create our new one, so
                                // we check what the last section we added was.
                                if (menuItemArrayList.size() > 0) {

                                    // Check if we have a previous section.
                                    if (menuSectionArrayList.size() > 0) {
                                        // A section gets its items at most once. The pending list
                                        // is cleared right after, and a new section is appended
                                        // before more items collect.
                                        MenuSection previousSection = menuSectionArrayList.get(menuSectionArrayList.size() - 1);
                                        previousSection.items = menuItemArrayList.toArray(new MenuItem[menuItemArrayList.size()]);
                                    }
                                    else {
                                        menu.items = menuItemArrayList.toArray(new MenuItem[menuItemArrayList.size()]);
                                    }

                                    menuItemArrayList.clear();
                                }

                                menuSectionArrayList.add(menuSection);
                            }
                        }
                        else if (type.equals("item")) {
                            MenuItem menuItem = MenuItem.parse(jsonEntryObject);
                            if (menuItem != null) {
                                menuItemArrayList.add(menuItem);
                            }
                        }
                    }
                }
            }

            // Check if we have any items that failed to be added to a section
            // or if they are the only items in the menu. This is the last
            // process for the items in the loop above.
            if (menuItemArrayList.size() > 0) {
                // Check if we have a previous section.
                if (menuSectionArrayList.size() > 0) {
                    // Items left after the last entry go to the final section, or to the menu when
                    // there were no sections at all.
                    MenuSection previousSection = menuSectionArrayList.get(menuSectionArrayList.size() - 1);
                    previousSection.items = menuItemArrayList.toArray(new MenuItem[menuItemArrayList.size()]);
                }
                else {
                    menu.items = menuItemArrayList.toArray(new MenuItem[menuItemArrayList.size()]);
                }
            }

            if (menuSectionArrayList.size() > 0) {

                // Check if any of the sections don't have items.
                Iterator<MenuSection> menuSectionArrayIterator = menuSectionArrayList.iterator();
                // Sections that never received items are removed, so every section in
                // menu.sections has a non-null items array.
                while (menuSectionArrayIterator.hasNext()) {
                    MenuSection menuSection = menuSectionArrayIterator.next();
                    if (menuSection.items == null) {
                        menuSectionArrayIterator.remove();
                    }
                }

                // If every section was removed this is an empty array. If no section was parsed,
                // sections stays null.
                menu.sections = menuSectionArrayList.toArray(new MenuSection[menuSectionArrayList.size()]);
            }
        }

        return menu;
    }

    /* (non-Javadoc)
     * @see com.pelnonix.android.data.DataBlob#marshall()
     */
    @Override
    public byte[] marshall()
    {
        DataBlobStream stream = new DataBlobStream();

        // Only items and sections are stored. title, footnote, disclaimer, desc, state and name
        // are not written, so unmarshall does not restore them.
        stream.write("items", items);
        stream.write("sections", sections);

        return stream.marshall();
    }

    /* (non-Javadoc)
     * @see com.pelnonix.android.data.DataBlob#unmarshall(byte[])
     */
    @Override
    public void unmarshall( byte[] blob )
    {
        DataBlobStream stream = new DataBlobStream( blob );

        items = (MenuItem[]) stream.readDataBlobArray("items", MenuItem.class);
        sections = (MenuSection[]) stream.readDataBlobArray("sections", MenuSection.class);

    }

    /**
     * The {@link Parcelable.Creator} for retrieving instances from
     * {@link Parcel} objects
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public Menu createFromParcel( Parcel source )
        {
            Menu obj = new Menu();
            obj.readFromParcel(source);
            return obj;
        }

        @Override
        public Menu[] newArray( int size )
        {
            return new Menu[size];
        }
    };
}
