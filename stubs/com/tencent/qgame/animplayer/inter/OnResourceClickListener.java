// Stand-in for the VAP player's listener of clicks on a mixed-in resource.
package com.tencent.qgame.animplayer.inter;

import com.tencent.qgame.animplayer.mix.Resource;

public interface OnResourceClickListener {
    void onClick(Resource resource);
}
