/*
 * Ad backend contract: AdHost and AdController, plus start and the lifecycle calls
 * MasterAdController forwards.
 */
package com.mimevel.ads;

interface AdDelegate extends AdHost, AdController {
    void resume();

    void pause();

    void destroy();

    void start();
}
