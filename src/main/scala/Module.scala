import com.google.inject.AbstractModule
import controllers.swagger.SwaggerController
import controllers.{MainCampaignController, StationController}
import ping.PingController

/**
  * This class is a Guice module that tells Guice how to bind several
  * different types. This Guice module is created when the Play
  * application starts.
  *
  * Play will automatically use any class called `Module` that is in
  * the root package. You can create modules in other locations by
  * adding `play.modules.enabled` settings to the `application.conf`
  * configuration file.
  */
class Module extends AbstractModule {

  /**
   * Eager singletons are built when the application starts, not on first use, so a controller
   * whose dependencies cannot be injected stops startup.
   */
  override def configure() = {
    bind(classOf[StationController]).asEagerSingleton
    bind(classOf[SwaggerController]).asEagerSingleton
    bind(classOf[MainCampaignController]).asEagerSingleton
    bind(classOf[PingController]).asEagerSingleton
  }

}
