/*
 * Factory through which the provider framework obtains an EclipseFsCaptureProvider for a given
 * service provider, exposed under the CaptureProvider interface type.
 */
package com.solnotix.java.provider;

import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.impl.AbstractProviderFactory;
import com.solnotix.core.services.providers.CaptureProvider;

public class EclipseFsCaptureProviderFactory extends AbstractProviderFactory<CaptureProvider, EclipseFsCaptureProvider>{

  @Override
  protected EclipseFsCaptureProvider createProvider(ServiceProvider serviceProvider) {
    return new EclipseFsCaptureProvider(serviceProvider);
  }

  @Override
  protected Class<CaptureProvider> getInterfaceType() {
    return CaptureProvider.class;
  }
}
