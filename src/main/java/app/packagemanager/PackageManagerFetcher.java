package app.packagemanager;

import android.content.Context;
import android.content.pm.IPackageManager;

import app.service.ServiceFetcher;

/**
 *Package manager Fetcher<br>
 * */
public class PackageManagerFetcher extends ServiceFetcher<IPackageManager> {

    /**
     * The fetcher is typed to IPackageManager and is keyed by the package service name set here.
     */
    public PackageManagerFetcher(){
        serviceName = Context.PACKAGE_SERVICE;
    }
}
