/*
 * Results of DescriptionPopup's save: either the edited photo or a plain notice.
 */
package cn.gartezo.app.module.image;

import cn.gartezo.app.model.LocalPhoto;

public interface PicDescCallback {
    void onPicSaved(LocalPhoto pic);
    void onDescriptionSaved();
}
