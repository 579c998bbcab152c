package listeners

import app.listeners.AdStateListener

/** What NavigationDrawer implements; being an AdStateListener it can be stored in AppState. */
interface NetworkStateListener : AdStateListener
