/*
 * Gives empty bodies for every ScreenTitle click callback; setScreenTitleDelegat takes this class,
 * so callers override only the clicks they handle.
 */
package com.syreria.app.remoteshooter.component.screentitle;

public class ScreenTitleDelegate implements ScreenTitle.ScreenTitleDelegateInterface {

    @Override
    public void didClickBack() { }
    @Override
    public void didClickCameraSelect() { }
    @Override
    public void didClickModeChange() { }
    @Override
    public void didClickEdit() { }
    @Override
    public void didClickClose() { }
    @Override
    public void didClickXappIcon() { }
    @Override
    public void didClickAlbum() { }
    @Override
    public void didClickMenu() { }
}
