/*
 * Immutable holder of one enabled switch, built through Builder, whose value defaults to false and
 * whose setEnabled returns the builder for chaining.
 */
package remoteconfig;

public class FeatureFlags {

  private final boolean enabled;

  private FeatureFlags(Builder builder) {
    this.enabled = builder.enabled;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public static class Builder {
    private boolean enabled = false;

    public FeatureFlags build() {
      return new FeatureFlags(this);
    }

    public Builder setEnabled(boolean enabled) {
      this.enabled = enabled;
      return this;
    }
  }
}
