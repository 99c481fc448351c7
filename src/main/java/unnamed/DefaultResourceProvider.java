package unnamed;

import com.at.lock.R;

/**
 * Fixed branding resource ids. Every call returns the same ids, and getBarImages returns a new
 * one-element array each time.
 */
public class DefaultResourceProvider implements ResourceProvider {
	
	@Override
	public int[] getBarImages() {		
		return new int[] { R.drawable.bar0 };
	}

	@Override
	public int getSplashImage() {
		return R.drawable.default_splash;
	}

	@Override
	public int getQrCodeImage() {
		return R.drawable.qrcode;
	}
	
	@Override
	public int getCompanyNameRes() {
		return R.string.company_name;
	}
	
	@Override
	public int getCompanyTelRes() {
		return R.string.company_tel;
	}
	
	@Override
	public int getCopyrightRes() {
		return R.string.copyright;
	}

	@Override
	public int getAtFeelingImage() {
		return R.drawable.atfeeling2;
	}

	@Override
	public int getUrlRes() {
		return R.string.url;
	}
}
