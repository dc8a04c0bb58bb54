/*
 * A command run through perform; NULL does nothing for unmatched choices.
 */
package com.draratro.picturethis.action;

public interface Action {
    void perform();

    Action NULL = new Action() {

        @Override
        public void perform() {
            //do nothing
        }
    };

}
