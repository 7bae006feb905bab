/*
 * Moves a gauge toward its maximum on a background thread, one step per sleep, until the gauge is
 * full, requestStop is called or any error occurs. requestStop and enableExitTimeout only set
 * flags that run reads on later passes, so a stop that arrives mid-sleep still lets one more step
 * happen.
 */
package unnamed;

import com.jalratro.midp.Jalratro;

import javax.microedition.lcdui.Gauge;

public final class GaugeAnimator extends Thread
{
	private Gauge gauge;
	private boolean stopRequested;
	private boolean exitTimeoutEnabled;

	public GaugeAnimator (Gauge gauge){

		this.gauge = gauge;
	}
	
	public final void enableExitTimeout(){
		exitTimeoutEnabled = true;
	}
	
	public final void requestStop(){
		stopRequested = true;
	}
	
	public final void run(){
		long exitTimeout = System.currentTimeMillis() + 10 * 60 * 1000;
		long delayTime = 1500;
		int maxValue = gauge.getMaxValue();
		while (true){
			if (stopRequested) return ;
			try {
				Thread.sleep(delayTime);
				int currentValue = gauge.getValue();
				//past 75, advance by one and double the delay each step
				if (currentValue < maxValue){
				    int increment;
					if (currentValue > 75){
						increment = 1;
						delayTime = delayTime + delayTime;
					} else {
						maxValue=gauge.getMaxValue();
						// At or below 75 the step is maxValue/(maxValue/2), so a maximum of 100
						// gives 100/50 = 2.
						increment = maxValue / (maxValue / 2);
					} 
					//never go beyond the gauge's maximum
					if (currentValue + increment <= maxValue){
						gauge.setValue( currentValue + increment);
					}
					if (exitTimeoutEnabled && System.currentTimeMillis() > exitTimeout){
						System.out.println("exitTimeout exceeded");
						Jalratro.exitApp();
					}
						
				} else {
					break;
				}
			} catch (Throwable t){
				break;
			}
		}
	}

}
