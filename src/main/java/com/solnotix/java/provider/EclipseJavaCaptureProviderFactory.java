/*
 * Factory through which the provider framework obtains an EclipseJavaCaptureProvider for a given
 * service provider, exposed under the general CaptureProvider interface type rather than its own
 * class.
 */
package com.solnotix.java.provider;

import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.impl.AbstractProviderFactory;
import com.solnotix.core.services.providers.CaptureProvider;

public class EclipseJavaCaptureProviderFactory extends AbstractProviderFactory<CaptureProvider, EclipseJavaCaptureProvider>{

  @Override
  protected EclipseJavaCaptureProvider createProvider(ServiceProvider serviceProvider) {
    return new EclipseJavaCaptureProvider(serviceProvider);
  }

  @Override
  protected Class<CaptureProvider> getInterfaceType() {
    return CaptureProvider.class;
  }
}
