/*
 * Library screen built on the drawer. onCreate calls initDrawer with this screen's layout, then
 * adds a MyBooksFragment that gets the intent extras as arguments unless one is already in the
 * container. The menu comes from the shared createMenu before the fragment updates it, and Back
 * goes to the fragment first.
 */
package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.graphicindia.reader.R;

/**
 * Shows the books in the user's library.
 */
public class MyBooksActivity extends DrawerActivity {

    private MyBooksFragment booksFragment = null;

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, MyBooksActivity.class);
        // The key matches DrawerActivity's selected-item key, and 1 is the my books drawer id, so
        // this screen highlights that entry.
        intent.putExtra("extra_selected_drawer_item", 1L);
        return intent;
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.initDrawer(savedInstanceState, R.layout.activity_my_books);
        FragmentManager fm = getFragmentManager();

        // Finds a fragment restored after recreation, so a second one is not added.
        booksFragment = (MyBooksFragment)fm.findFragmentById(R.id.my_books);
        Bundle arguments = getIntent().getExtras();

        // add the new fragment programmatically
        if (booksFragment == null) {
            booksFragment = new MyBooksFragment();
            booksFragment.setArguments(arguments);
            fm.beginTransaction().add(R.id.my_books, booksFragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = createMenu(menu, R.menu.my_books);
        if (booksFragment != null) {
            // Called after createMenu, so the fragment works on the menu just built.
            booksFragment.updateMenu();
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // first, try to let the fragment handle it
        if (!booksFragment.handleBackPressed()) {
            // else, let the activity handle it
            super.onBackPressed();
        }
    }
}
